/*
 * Extends a commons-lang ValuedEnum, which pairs a name with an int value, by adding a description
 * and an optional array of extra strings. The three-argument constructor leaves extraData null.
 */
package com.brarolix.mt.commons.vo;

import org.apache.commons.lang.enums.ValuedEnum;

public abstract class ValuedEnumWithDesc extends ValuedEnum {
	private static final long serialVersionUID = 1L;
	private String desc;
	protected String[] extraData;

	public ValuedEnumWithDesc(String name, int value, String desc) {
		this(name, value, desc, null);
	}
	
	public ValuedEnumWithDesc(String name, int value, String desc, String[] extra) {
		super(name, value);
		this.desc = desc;
		this.extraData = extra;
	}

	public String getDesc() {
		return desc;
	}
}
