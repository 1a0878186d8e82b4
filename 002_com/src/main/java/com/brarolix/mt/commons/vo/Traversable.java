package com.brarolix.mt.commons.vo;

import java.util.Iterator;

/**
 * Interface for hierarchical structures that are represented as POJOs/VOs. Allows ability to abstract
 * all traversal semantics.
 * 
 */
public interface Traversable {

	public abstract Iterator getChildren();

	public abstract int getChildrenCount();

	/**
	 * i runs from 0 to getChildrenCount() - 1.
	 */
	public abstract Traversable getChild(int i);

}
