package com.brarolix.mt.commons.vo;

/**
 * Convenience wrapper for directional sorting.
 * 
 */
public enum SortDirectionEnum {
	/**
	 * Ascending order, smallest first. DESC is the reverse.
	 */
	ASC,
	DESC;
}
