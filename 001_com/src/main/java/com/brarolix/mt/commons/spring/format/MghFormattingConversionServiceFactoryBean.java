package com.brarolix.mt.commons.spring.format;

import org.springframework.format.FormatterRegistry;
import org.springframework.format.support.FormattingConversionServiceFactoryBean;

public class MghFormattingConversionServiceFactoryBean extends FormattingConversionServiceFactoryBean {
    public MghFormattingConversionServiceFactoryBean() {
        super();
    }

    /**
     * Install configured formatters into the provided registry.
     */
    @Override
    protected void installFormatters(final FormatterRegistry registry) {
        super.installFormatters(registry);
        
        registry.addFormatterForFieldAnnotation(new EncryptedIdFormatterFactory());
        registry.addFormatterForFieldAnnotation(new EncryptedStringFormatterFactory());
    }
}
