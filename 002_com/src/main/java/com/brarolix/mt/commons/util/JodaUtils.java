package com.brarolix.mt.commons.util;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Partial;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Helpers for formatting Joda-Time values with a pattern. All methods return
 * <code>null</code> for a <code>null</code> value.
 * 
 */
public class JodaUtils {

  /**
   * Formats a dayOfWeek given a specific pattern/layout.
   * 
   * @param dayOfWeek the day of week to format
   * @param pattern the pattern to use
   * @return the formatted day of week
   */
  public static String formatDayOfWeek(DayOfWeekEnum dayOfWeek, String pattern) {
    if (null == dayOfWeek) {
      return null;
    }
    Partial partial = new Partial(DateTimeFieldType.dayOfWeek(), dayOfWeek.toJodaValue());
    return formatPartial(partial, pattern);
  }

  /**
   * Formats an instant
   * 
   * @param instant the instant to format
   * @param pattern pattern to use
   * @return the formatted instance
   */
  public static String formatInstant(ReadableInstant instant, String pattern) {
    if (null == instant) {
      return null;
    }
    DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
    return formatter.print(instant);
  }

  /**
   * Formats a partial instant
   * 
   * @param partial the partial to format
   * @param pattern pattern to use
   * @return the formatted instance
   */
  public static String formatPartial(ReadablePartial partial, String pattern) {
    if (null == partial) {
      return null;
    }
    DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
    return formatter.print(partial);
  }

}
