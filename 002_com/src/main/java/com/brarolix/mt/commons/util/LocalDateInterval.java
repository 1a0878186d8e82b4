/*
 * Holds an immutable, inclusive run of calendar days from start to end. The main constructors
 * require both dates to be non-null and end not to be before start. Shifting, union and
 * intersection return new instances rather than changing this one. Both iterators step one day at
 * a time and mark that they are done by setting their cursor to null.
 */
package com.brarolix.mt.commons.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.springframework.util.Assert;

public class LocalDateInterval implements Serializable, Iterable<LocalDate> {

  private static final long serialVersionUID = 1L;

  private final LocalDate start;
  private final LocalDate end;

  public LocalDateInterval(LocalDate date) {
    this(date, date);
  }

  public LocalDateInterval(LocalDate start, LocalDate end) {
    Assert.notNull(start, "Start date must not be null.");
    Assert.notNull(end, "End date must not be null.");
    Assert.isTrue(!end.isBefore(start), "The end date must be greater than or equal to the start date.");

    this.start = start;
    this.end = end;
  }

  /**
   * The end is start plus days minus one, so days = 1 gives a single-day interval; start 1 March
   * with days = 3 gives 1 to 3 March.
   */
  public LocalDateInterval(LocalDate start, int days) {
    Assert.notNull(start, "Start date must not be null.");
    Assert.isTrue(days > 0, "The number of days must be greater than zero.");

    this.start = start;
    end = start.plusDays(days - 1);
  }

  /**
   * Covers a whole calendar month, since getMaximumValue gives the last day for that year and
   * month; (2024, 2) gives 1 to 29 February.
   */
  public LocalDateInterval(int year, int monthOfYear) {
    start = new LocalDate(year, monthOfYear, 1);
    end = new LocalDate(year, monthOfYear, start.dayOfMonth().getMaximumValue());
  }

  public LocalDate getStart() {
    return start;
  }

  public LocalDate getEnd() {
    return end;
  }

  /**
   * One day is added to end because daysBetween leaves out its second date, so a single-day
   * interval counts 1, not 0.
   */
  public Days toDays() {
    return Days.daysBetween(start, end.plusDays(1));
  }

  public LocalDateInterval plusDays(int days) {
    return plusDays(days, days);
  }

  /**
   * Each end moves on its own, and the constructor rejects a result whose end falls before its
   * start; plusDays(3, 0) on 1 to 2 March would give 4 to 2 March and fail.
   */
  public LocalDateInterval plusDays(int startDays, int endDays) {
    return new LocalDateInterval(start.plusDays(startDays), end.plusDays(endDays));
  }

  @Override
  public Iterator<LocalDate> iterator() {
    return new IntervalIterator();
  }

  public Iterator<LocalDate> reverseIterator() {
    return new ReverseIntervalIterator();
  }

  public boolean overlaps(LocalDateInterval interval) {
    Assert.notNull(interval, "Interval cannot be null.");
    if (this == interval) {
      return true;
    }
    // Both bounds are inclusive, so intervals that share only one day, such as 1 to 3 March and 3
    // to 5 March, count as overlapping.
    if (interval.getStart().compareTo(getEnd()) <= 0
        && interval.getEnd().compareTo(getStart()) >= 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Aka the minimum interval covering both intervals
   * 
   * @param interval the other interval
   * @return interval from the earlier start to the later end
   */
  public LocalDateInterval union(LocalDateInterval interval) {
    Assert.notNull(interval, "Interval cannot be null.");
    LocalDate unionStart = start.isBefore(interval.getStart()) ? start : interval.getStart();
    LocalDate unionEnd = end.isAfter(interval.getEnd()) ? end : interval.getEnd();
    return new LocalDateInterval(unionStart, unionEnd);
  }

  public LocalDateInterval intersection(LocalDateInterval interval) {
    Assert.notNull(interval, "Interval cannot be null.");
    // Takes the later start and the earlier end; for 1 to 2 March and 4 to 5 March this gives 4 to
    // 2 March, so null is returned.
    LocalDate intersectionStart = start.isAfter(interval.getStart()) ? start : interval.getStart();
    LocalDate intersectionEnd = end.isBefore(interval.getEnd()) ? end : interval.getEnd();

    if (intersectionEnd.isBefore(intersectionStart)) {
      return null;
    }

    return new LocalDateInterval(intersectionStart, intersectionEnd);
  }

  public boolean contains(LocalDate date) {
    Assert.notNull(date, "Date cannot be null.");
    return date.compareTo(start) >= 0 && date.compareTo(end) <= 0;
  }

  /**
   * Returns true only when the given date lies after the last day of the interval.
   */
  public boolean isAfter(LocalDate date) {
    Assert.notNull(date, "Date cannot be null.");
    return date.isAfter(end);
  }

  /**
   * Returns true only when the given date lies before the first day of the interval.
   */
  public boolean isBefore(LocalDate date) {
    Assert.notNull(date, "Date cannot be null.");
    return date.isBefore(start);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof LocalDateInterval)) {
      return false;
    }

    if (this == obj) {
      return true;
    }

    LocalDateInterval rhs = (LocalDateInterval) obj;
    EqualsBuilder builder = new EqualsBuilder();

    builder.append(start, rhs.start);
    builder.append(end, rhs.end);

    return builder.isEquals();
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal intervals get equal hash codes.
    HashCodeBuilder builder = new HashCodeBuilder(13, 37);
    builder.append(start);
    builder.append(end);

    return builder.toHashCode();
  }

  @Override
  public String toString() {
    return ("" + start + " to " + end);
  }

  /**
   * current is the next date to return. Once end has been returned, the next day would be past
   * end, so current is set to null and hasNext then reports false.
   */
  private class IntervalIterator implements Iterator<LocalDate> {

    private LocalDate current = start;

    @Override
    public boolean hasNext() {
      return null != current;
    }

    @Override
    public LocalDate next() {
      if (null == current) {
        throw new NoSuchElementException();
      }
      LocalDate temp = current;
      current = current.plusDays(1);
      if (current.isAfter(end)) {
        current = null;
      }
      return temp;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  // Mirrors the forward iterator, stopping after start.
  private class ReverseIntervalIterator implements Iterator<LocalDate> {

    /**
     * Starts at end and steps back a day at a time, setting current to null once the next day
     * would fall before start.
     */
    private LocalDate current = end;

    @Override
    public boolean hasNext() {
      return null != current;
    }

    @Override
    public LocalDate next() {
      if (null == current) {
        throw new NoSuchElementException();
      }
      LocalDate temp = current;
      current = current.minusDays(1);
      if (current.isBefore(start)) {
        current = null;
      }
      return temp;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }
}
