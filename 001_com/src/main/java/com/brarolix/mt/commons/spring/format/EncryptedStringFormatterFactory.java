package com.brarolix.mt.commons.spring.format;

import com.brarolix.mt.commons.util.EncryptionUtils;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.UnhandledException;
import org.springframework.format.AnnotationFormatterFactory;
import org.springframework.format.Parser;
import org.springframework.format.Printer;

public class EncryptedStringFormatterFactory implements AnnotationFormatterFactory<EncryptedString>, Printer<String>, Parser<String> {

	@Override
	@SuppressWarnings("unchecked")
	public Set<Class<?>> getFieldTypes() {
		return new HashSet<Class<?>>(Arrays.asList(String.class, String.class));
	}

	@Override
	public Parser<?> getParser(@SuppressWarnings("unused") final EncryptedString annotation, @SuppressWarnings("unused") final Class<?> fieldType) {
		return this;
	}

	@Override
	public Printer<?> getPrinter(@SuppressWarnings("unused") final EncryptedString annotation, @SuppressWarnings("unused") final Class<?> fieldType) {
		return this;
	}

	@Override
	public String print(final String object, @SuppressWarnings("unused") final Locale locale) {
		if (null == object) {
			return null;
		}
		try {
			return EncryptionUtils.encryptString(object);
		} catch (Exception e) {
			throw new UnhandledException("Unable to encrypt String: " + object, e);
		}
	}

	@Override
	public String parse(final String text, @SuppressWarnings("unused") final Locale locale) throws ParseException {
		try {
			return EncryptionUtils.decryptString(text);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to decrypt String: " + text, e);
		}
	}

}
