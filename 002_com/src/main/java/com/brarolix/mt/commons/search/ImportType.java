/*
 * Tells indexData whether to import everything or only a delta.
 */
package com.brarolix.mt.commons.search;

public enum ImportType {

    FULL,

    DELTA;

}
