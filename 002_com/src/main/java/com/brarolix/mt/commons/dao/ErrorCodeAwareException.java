package com.brarolix.mt.commons.dao;

import org.springframework.util.Assert;

/**
 * An exception that is mapped against physical errors.
 * 
 */
public abstract class ErrorCodeAwareException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Zero and null until setErrorCode or setTranslatedErrorCode runs.
	 */
	private int oraErrorCode;
	private String translatedErrorCode;

	public String getTranslatedErrorCode() {
		return translatedErrorCode;
	}

	public int getOraErrorCode() {
		return oraErrorCode;
	}

	/**
	 * Sets error code and translates error code number into the error code name. The translated name is null if not matched.
	 * 
	 * @param oraErrorCode
	 */
	public void setErrorCode(int oraErrorCode) {
		// Overwrites any name given earlier through setTranslatedErrorCode; to override the
		// mapping, call that setter afterwards.
		this.oraErrorCode = oraErrorCode;
		translatedErrorCode = mapSQLErrorCode(oraErrorCode);
	}

	/**
	 * Set's error code name directly bypassing the error code translation. Thus, result of {@link #getTranslatedErrorCode()} will return
	 * value set here;
	 * 
	 * @param translatedErrorCode
	 */
	public void setTranslatedErrorCode(final String translatedErrorCode) {
		// Blank names are rejected, so a null translated code can only come from mapSQLErrorCode.
		Assert.hasText(translatedErrorCode);
		this.translatedErrorCode = translatedErrorCode;
	}

	/**
	 * Translates error number into error name. Must return null if not implemented.
	 */
	protected abstract String mapSQLErrorCode(int errorCode);

	/**
	 * Constructor for ErrorCodeAwareException.
	 */
	public ErrorCodeAwareException() {
		super();
	}

	/**
	 * Constructor for ErrorCodeAwareException.
	 * 
	 * @param message the detail message.
	 */
	public ErrorCodeAwareException(String message) {
		super(message);
	}

	/**
	 * Constructor for ErrorCodeAwareException.
	 * 
	 * @param message the detail message
	 * @param ex the root cause
	 */
	public ErrorCodeAwareException(String message, Throwable ex) {
		super(message, ex);
	}

	/**
	 * Constructor for ErrorCodeAwareException.
	 * 
	 * @param ex the root cause
	 */
	public ErrorCodeAwareException(Throwable ex) {
		super(ex);
	}
}
