package com.brarolix.mt.commons.util;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.springframework.util.Assert;

/**
 * A date interval that contains a start and end date.
 *
 */
public class DateTimeInterval implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DateTime start;
	private final DateTime end;

	/**
	 * Constructs an interval that starts and ends at the given instant.
	 *
	 * @param date the start and end of the interval
	 */
	public DateTimeInterval(DateTime date) {
		this(date, date);
	}

	/**
	 * Constructs a date interval from its start and end parameters.
	 * <p>
	 * You must guarantee that the <code>start</code> and <code>end</code> dates are not <code>null</code>
	 * and <code>start</code> is lesser or equal to <code>end</code>. A <code>null</code> argument or
	 * <code>start</code> greater than <code>end</code> will throw an <code>IllegalArgumentException</code>.
	 *
	 * @param start the start date (inclusive)
	 * @param end the end date (inclusive)
	 */
	public DateTimeInterval(DateTime start, DateTime end) {
		Assert.notNull(start, "Start date must not be null.");
		Assert.notNull(end, "End date must not be null.");
		Assert.isTrue(!end.isBefore(start), "The end date must be greater than or equal to the start date.");

		this.start = start;
		this.end = end;
	}

	/**
	 * Gets the start date (inclusive) of the interval.
	 *
	 * @return the start date (inclusive)
	 */
	public DateTime getStart() {
		return start;
	}

	/**
	 * Gets the end date (inclusive) of the interval.
	 *
	 * @return the end date (inclusive)
	 */
	public DateTime getEnd() {
		return end;
	}

	/**
	 * Checks if the current interval overlaps the parameter interval.
	 * <p>
	 * Intervals on exact borders consider overlapping. A <code>null</code> interval throws an
	 * <code>IllegalArgumentException</code>.
	 *
	 * @param interval the interval to check for overlap; not <code>null</code>
	 * @return <code>true</code> if the current interval overlaps the parameter interval
	 */
	public boolean overlaps(DateTimeInterval interval) {
		Assert.notNull(interval, "Interval cannot be null.");

		if (this == interval) {
			return true;
		}

		if (interval.getStart().compareTo(getEnd()) <= 0 && interval.getEnd().compareTo(getStart()) >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Creates the smallest interval spanning both the current interval and the parameter interval, that is
	 * [min(A.start, B.start), max(A.end, B.end)].
	 *
	 * @param interval the interval to create a union with (not null)
	 * @return the union interval
	 */
	public DateTimeInterval union(DateTimeInterval interval) {
		Assert.notNull(interval, "Interval cannot be null.");

		final DateTime startDate = start.isBefore(interval.getStart()) ? start : interval.getStart();
		final DateTime endDate = end.isAfter(interval.getEnd()) ? end : interval.getEnd();

		return new DateTimeInterval(startDate, endDate);
	}

	/**
	 * Creates an intersection that is made up of the intersection of the current interval and the parameter interval. For any two intervals
	 * the intersection is obtained by intersecting each endpoint of the interval. The start is the latest, the end is the earliest, so the
	 * intersection of any two intervals A and B is [max(A.start, B.start), min(A.end, B.end)]. The result might be null if there is no
	 * intersection between the two.
	 *
	 * @param interval the interval to create an intersection with (not null)
	 * @return the intersection interval, or null if no intersection exists
	 */
	public DateTimeInterval intersection(DateTimeInterval interval) {
		Assert.notNull(interval, "Interval cannot be null.");

		final DateTime startDate = start.isAfter(interval.getStart()) ? start : interval.getStart();
		final DateTime endDate = end.isBefore(interval.getEnd()) ? end : interval.getEnd();

		return endDate.isBefore(startDate) ? null : new DateTimeInterval(startDate, endDate);
	}

	/**
	 * Checks if the parameter date is contained within the interval, inclusive of the start and end dates.
	 * <p>
	 * A <code>null</code> date throws an <code>IllegalArgumentException</code>.
	 *
	 * @param date the date to check; not <code>null</code>
	 * @return <code>true</code> if the date falls within the interval, <code>false</code> if not
	 */
	public boolean contains(DateTime date) {
		Assert.notNull(date, "Date cannot be null.");
		return date.compareTo(start) >= 0 && date.compareTo(end) <= 0;
	}

	/**
	 * Checks if the date is after the end of the interval.
	 * <p>
	 * A <code>null</code> date throws an <code>IllegalArgumentException</code>.
	 *
	 * @param date the date to check (cannot be <code>null</code>)
	 * @return <code>true</code> if the date is after the end of the interval, <code>false</code> otherwise
	 */
	public boolean isAfter(DateTime date) {
		Assert.notNull(date, "Date cannot be null.");
		return date.isAfter(end);
	}

	/**
	 * Checks if the date is before the start of the interval.
	 * <p>
	 * A <code>null</code> date throws an <code>IllegalArgumentException</code>.
	 *
	 * @param date the date to check (cannot be <code>null</code>)
	 * @return <code>true</code> if the date is before the start of the interval, <code>false</code> otherwise
	 */
	public boolean isBefore(DateTime date) {
		Assert.notNull(date, "Date cannot be null.");
		return date.isBefore(start);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DateTimeInterval)) {
			return false;
		} else if (this == obj) {
			return true;
		}

		final DateTimeInterval rhs = (DateTimeInterval) obj;
		final EqualsBuilder builder = new EqualsBuilder();

		builder.append(start, rhs.start);
		builder.append(end, rhs.end);

		return builder.isEquals();
	}

	@Override
	public int hashCode() {
		final HashCodeBuilder builder = new HashCodeBuilder(13, 37);

		builder.append(start);
		builder.append(end);

		return builder.toHashCode();
	}

	@Override
	public String toString() {
		return start + " to " + end;
	}
}
