/*
 * Thrown when an operation against a named index is suspended; the message names both.
 */
package com.brarolix.mt.commons.search;

public class SuspendedException extends ConditionalSearchException {

    public SuspendedException(String operation, String indexName) {
        super(String.format("%s operation against [%s] index has been suspended", operation, indexName));
    }
}
