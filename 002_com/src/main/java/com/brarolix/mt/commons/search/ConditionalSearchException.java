/*
 * Search exception subtype whose four constructors hand the message, the cause or both straight to
 * SearchException; SuspendedException extends it.
 */
package com.brarolix.mt.commons.search;

public class ConditionalSearchException extends SearchException {

    public ConditionalSearchException() {
        super();
    }

    public ConditionalSearchException(String message) {
        super(message);
    }

    public ConditionalSearchException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConditionalSearchException(Throwable cause) {
        super(cause);
    }

}
