package com.brarolix.mt.commons.service;

/**
 * Checked: a JNDI context, an EJB home or a bean handle could not be had.
 */
public class ServiceLocatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceLocatorException(String message) {
		super(message);
	}

	public ServiceLocatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
