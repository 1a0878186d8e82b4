package com.brarolix.mt.commons.util;

public class UnexpectedServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnexpectedServiceException() {
		super();
	}

	public UnexpectedServiceException(String message) {
		super(message);
	}

	// Wraps the cause of t if it has one, otherwise t itself, and takes over its stack trace
	public UnexpectedServiceException(Throwable t) {
		super(t.getCause() == null ? t : t.getCause());
		setStackTrace(getCause().getStackTrace());
	}

	/**
	 * Only one level is unwrapped. For example, "load failed" with a cause whose message is
	 * "timeout" gives "load failed, nested exception is: timeout". A null t throws.
	 */
	public UnexpectedServiceException(String message, Throwable t) {
		super(message + (t.getCause() == null ? "" : ", nested exception is: " + t.getCause().getMessage()), t.getCause() == null ? t : t.getCause());
		setStackTrace(getCause().getStackTrace());
	}
}
