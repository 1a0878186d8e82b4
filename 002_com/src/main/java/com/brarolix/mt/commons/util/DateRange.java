/*
 * Holds a range of LocalDate values whose bounds are passed through Null.NVL for database use; the
 * static helpers return Null.DATE when the range itself is null.
 */
package com.brarolix.mt.commons.util;

import com.brarolix.mt.commons.dao.Null;

import org.joda.time.LocalDate;

public class DateRange extends Range<LocalDate> {

	public DateRange(LocalDate from, LocalDate to) {
		super(from, to);
	}

	/**
	 * The start is today minus nDaysAgo in the default time zone, and the end is null; for
	 * example, 7 starts the range one week before today.
	 */
	public static DateRange fromNDaysAgo(int nDaysAgo) {
		return new DateRange(new LocalDate().minusDays(nDaysAgo), null);
	}
	
	public Object dbFrom() {
		return Null.NVL(from);
	}
	
	public Object dbTo() {
		return Null.NVL(to);
	}
	
	public static Object dbFrom(DateRange dr) {
		return dr == null ? Null.DATE : dr.dbFrom();
	}

	public static Object dbTo(DateRange dr) {
		return dr == null ? Null.DATE : dr.dbTo();
	}
	
}
