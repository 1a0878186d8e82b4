/*
 * Runtime base exception for search errors, with the four standard Throwable constructors.
 */
package com.brarolix.mt.commons.search;

/**
 * Base of the search errors.
 */
public class SearchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SearchException() {
        super();
    }

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }
}
