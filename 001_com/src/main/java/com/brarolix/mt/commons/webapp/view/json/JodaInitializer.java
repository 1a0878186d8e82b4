/*
 * Registers a JodaValueProcessor per Joda type on a json-lib JsonConfig, each given its own ISO
 * formatter, so JsonResponseView applies them when serializing models.
 */
package com.brarolix.mt.commons.webapp.view.json;

import net.sf.json.JsonConfig;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.ISODateTimeFormat;

public class JodaInitializer implements JsonResponseViewInitializer {
	@Override
	public void initializeJsonConfig(JsonConfig jsonConfig) {
		// Dates and times use the compact basic ISO forms without separators, while DateTime uses
		// the extended form without milliseconds.
		jsonConfig.registerJsonValueProcessor(LocalDate.class, new JodaValueProcessor(ISODateTimeFormat.basicDate()));
		jsonConfig.registerJsonValueProcessor(LocalTime.class, new JodaValueProcessor(ISODateTimeFormat.basicTimeNoMillis()));
		jsonConfig.registerJsonValueProcessor(DateTime.class, new JodaValueProcessor(ISODateTimeFormat.dateTimeNoMillis()));
	}
}
