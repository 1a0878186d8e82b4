/*
 * Unchecked exception that an annotation-based key generator throws so CustomKeyGenerator returns
 * FlexibleCache.IGNORE_KEY instead of a key.
 */
package com.brarolix.mt.commons.spring_cache;

public class IgnoreKeyException extends RuntimeException {

	public IgnoreKeyException() {
		super();
	}

	public IgnoreKeyException(String message) {
		super(message);
	}

	public IgnoreKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public IgnoreKeyException(Throwable cause) {
		super(cause);
	}
}
