/*
 * Turns Joda-Time values into formatted strings when json-lib serialises them, in arrays or in
 * object properties alike; both callbacks share one format step, and any other value passes
 * through unchanged.
 */
package com.brarolix.mt.commons.webapp.view.json;

import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeFormatter;

/**
 * Prints Joda-Time instants and partials with the given formatter; null stays null.
 */
public class JodaValueProcessor implements JsonValueProcessor {
	private final DateTimeFormatter formatter;

	public JodaValueProcessor(DateTimeFormatter formatter) {
		this.formatter = formatter;
	}

	public Object processArrayValue(Object value, JsonConfig jsonConfig) {
		return format(value);
	}

	public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
		return format(value);
	}

	/**
	 * Instants are tested before partials; null fails both instanceof tests and reaches the final
	 * return as it is.
	 */
	private Object format(Object value) {
		if (value instanceof ReadableInstant) {
			return formatter.print((ReadableInstant) value);
		} else if (value instanceof ReadablePartial) {
			return formatter.print((ReadablePartial) value);
		}
		return value;
	}
}
