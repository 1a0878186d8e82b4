package com.brarolix.mt.commons.util;

/**
 * Interface for an object that considers an object (the rejectable object) and either accepts or rejects it. If the
 * object is rejected, a non-empty string is returned as the rejection code; if it is accepted, an empty string is
 * returned.
 *
 */
public interface CodedFilter<T> {
    /**
     * If the rejectable object should be rejected returns a non-empty string as a code,
     * otherwise returns an empty string
     *
     * @param rejectableObject the object being considered
     * @return  if this object wants to reject the rejectable object, return a non-empty string as a code,
     * otherwise returns an empty string
     */
    public String reject(T rejectableObject);
}
