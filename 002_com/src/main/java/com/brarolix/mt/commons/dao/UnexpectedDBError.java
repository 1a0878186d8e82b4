package com.brarolix.mt.commons.dao;

/**
 * This exception is thrown when the DAO layer faces an error unknown to the application.
 */
public class UnexpectedDBError extends RuntimeException {
	
	/**
	 * For Serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so DAO callbacks can throw it without declaring it. The constructors mirror
	 * RuntimeException.
	 */
	public UnexpectedDBError() {
		super();
	}

	public UnexpectedDBError(final String message) {
		super(message);
	}

	public UnexpectedDBError(final Throwable cause) {
		super(cause);
	}

	public UnexpectedDBError(final String message, final Throwable cause) {
		super(message, cause);
	}
	
}
