package com.brarolix.mt.commons.dao;

/**
 * Checked: a connection could not be had from the data source.
 */
public class DBException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
