package com.brarolix.mt.commons.util;

/**
 * The days of the week, Monday first as in ISO-8601 and Joda-Time.
 */
public enum DayOfWeekEnum {
  MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

  /**
   * @return the Joda-Time dayOfWeek value: 1 for Monday to 7 for Sunday
   */
  public int toJodaValue() {
    return ordinal() + 1;
  }
}
