package com.brarolix.mt.commons.dao;

import java.sql.Types;

import oracle.jdbc.OracleTypes;

/**
 * Indicates that the parameter is output 
 *
 * 
 */
public enum OutputParam {

	/**
	 * Integer output
	 */
	INTEGER(Types.NUMERIC),

	/**
	 * Very large integer
	 */
	LONG(Types.NUMERIC),

	/**
	 * String output
	 */
	STRING(Types.VARCHAR),

	/**
	 * Datetime output without time info (ignore time)
	 */
	DATE(Types.DATE),

	/**
	 * Datetime output with time
	 */
	DATETIME(Types.TIMESTAMP),
	
	/**
	 * Cursor output
	 */
	CURSOR(OracleTypes.CURSOR);
	
 
	/**
	 * JDBC type 
	 */
	public final int sqlType;
	
	/**
	 * Additional information (like type name for Oracle types)
	 */
	public final String additionalInfo;

	/**
	 * No constant passes additionalInfo, so it is null throughout; INTEGER and LONG register the
	 * same NUMERIC type.
	 */
	private OutputParam(int sqlType) {
		this(sqlType, null);
	}

	private OutputParam(int sqlType, String additionalInfo) {
		this.sqlType = sqlType;
		this.additionalInfo = additionalInfo;
	}
}
