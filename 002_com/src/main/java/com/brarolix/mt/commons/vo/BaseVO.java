/*
 * Every value object's toString goes through defaultToString, which builds the text by reflection.
 * It leaves out static fields, transient fields and any field named LOG. The output is formatted
 * by one shared TraceSupport.LimitedArraysToStringStyle made with DEFAULT_ARRAY_SIZE.
 */
package com.brarolix.mt.commons.vo;

import com.brarolix.mt.commons.spring.TraceSupport;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Abstract base class for all VOs/DTOs.
 * 
 */
public abstract class BaseVO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Reflection-based output of this class's own fields; subclasses may override.
	 */
	public String toString() {
		return defaultToString();	
	}
	
	public static final int DEFAULT_ARRAY_SIZE = 50;
	private static final transient ToStringStyle style = new TraceSupport.LimitedArraysToStringStyle(DEFAULT_ARRAY_SIZE);
	private static final String[] LOG_FIELD = { "LOG" };

	public String defaultToString() {
		ReflectionToStringBuilder rtsb = new ReflectionToStringBuilder(this, style, null);
		rtsb.setAppendTransients(false);
		rtsb.setAppendStatics(false);
		// Statics are already dropped above, so this name filter only matters for an instance
		// field called LOG.
		rtsb.setExcludeFieldNames(LOG_FIELD);
		
		return rtsb.toString();		
	}
}
