/*
 * Pairs a LocalDate, stored as the Pair's first element, with a name, stored as the second. The
 * constructor rejects a null date but accepts a null name.
 */
package com.brarolix.mt.commons.vo;

import com.brarolix.mt.commons.util.Pair;

import org.joda.time.LocalDate;
import org.springframework.util.Assert;

/**
 * Exposes type-safe getDate() and getName() accessors.
 * 
 */
public class DateStringPair extends Pair<LocalDate, String> {
	private static final long serialVersionUID = 1L;

	public DateStringPair(LocalDate date, String name) {
		super(date, name);
		Assert.notNull(date, "date is required");
	}
	
	public LocalDate getDate() {
		return getFirst();
	} 

	public String getName() {
		return getSecond();
	}
}
