/*
 * Adds a description and an optional array of extra strings to a commons-lang named enum. The
 * two-argument constructor leaves extraData null.
 */
package com.brarolix.mt.commons.vo;

public abstract class EnumWithDesc extends org.apache.commons.lang.enums.Enum {
	private static final long serialVersionUID = 1L;
	private String desc;
	protected String[] extraData;

	public EnumWithDesc(String name, String desc) {
		this(name, desc, null);
	}

	public EnumWithDesc(String name, String desc, String[] extra) {
		super(name);
		this.desc = desc;
		this.extraData = extra;
	}

	public String getDesc() {
		return desc;
	}
}
