package com.brarolix.mt.commons.vo;

/**
 * Implemented by objects identified by a long ID.
 */
public interface HasID {
	/**
	 * This lets getIDs collect IDs from any implementing type.
	 */
	long getId();
}
