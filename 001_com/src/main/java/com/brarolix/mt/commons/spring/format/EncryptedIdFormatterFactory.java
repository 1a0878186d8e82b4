package com.brarolix.mt.commons.spring.format;

import com.brarolix.mt.commons.util.EncryptionUtils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.springframework.format.AnnotationFormatterFactory;
import org.springframework.format.Parser;
import org.springframework.format.Printer;

public class EncryptedIdFormatterFactory implements AnnotationFormatterFactory<EncryptedId>, Printer<Long>, Parser<Long> {

	@Override
	@SuppressWarnings("unchecked")
	public Set<Class<?>> getFieldTypes() {
		return new HashSet<Class<?>>(Arrays.asList(Long.class, long.class));
	}

	@Override
	public Parser<?> getParser(@SuppressWarnings("unused") final EncryptedId annotation, @SuppressWarnings("unused") final Class<?> fieldType) {
		return this;
	}

	@Override
	public Printer<?> getPrinter(@SuppressWarnings("unused") final EncryptedId annotation, @SuppressWarnings("unused") final Class<?> fieldType) {
		return this;
	}

	@Override
	public String print(final Long object, @SuppressWarnings("unused") final Locale locale) {
		if (null == object) {
			return null;
		}
		return EncryptionUtils.encryptId(object);
	}

	@Override
	public Long parse(final String text, @SuppressWarnings("unused") final Locale locale) throws ParseException {
		return EncryptionUtils.decryptId(text);
	}

}
