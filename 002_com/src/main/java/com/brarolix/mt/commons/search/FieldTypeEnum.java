package com.brarolix.mt.commons.search;

import com.brarolix.mt.commons.util.Utils;

import java.util.Collection;
import java.util.Collections;

import org.springframework.util.Assert;

/**
 * The field type, NOT the underlying data type! Cuz, for instance, both int-s and long-s
 * would be handled as {@link #NUMBER}!
 * 
 */
public enum FieldTypeEnum {

    TEXT,

    NUMBER,

    ENUM;

    /**
     * A null type fails the assertion before being wrapped in a singleton set.
     */
    public void assertType(FieldTypeEnum type, String name) {
        Assert.notNull(type);
        assertType(Collections.singleton(type), name);
    }

    public void assertType(Collection<FieldTypeEnum> types, String name) {
        Assert.hasText(name);
        Utils.assertNotEmptyAndNoEmptyElements(types);
        // Throws IllegalArgumentException naming the field when this constant is not among the
        // accepted types.
        if (!types.contains(this)) {
            throw new IllegalArgumentException(String.format("Search field %s is not one of %s", name, types));
        }
    }
}
