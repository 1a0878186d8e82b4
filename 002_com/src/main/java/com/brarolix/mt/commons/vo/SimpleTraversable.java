/*
 * Keeps child nodes in its own ArrayList, either empty or copied from a given collection at
 * construction. It serves them in insertion order by iterator, count or index.
 */
package com.brarolix.mt.commons.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SimpleTraversable extends BaseVO implements Traversable {
	private static final long serialVersionUID = 1L;
	
	private List children;
	
	public SimpleTraversable() {
		children = new ArrayList();
	}
	
	public SimpleTraversable(Collection c) {
		children = new ArrayList(c);
	}
	
	/* (non-Javadoc)
	 * @see com.brarolix.mt.commons.vo.Traversable#getChildren()
	 */
	public Iterator getChildren() {
		return children.iterator();
	}

	/* (non-Javadoc)
	 * @see com.brarolix.mt.commons.vo.Traversable#getChildrenCount()
	 */
	public int getChildrenCount() {
		return children.size();
	}

	/* (non-Javadoc)
	 * @see com.brarolix.mt.commons.vo.Traversable#getChild(int)
	 */
	public Traversable getChild(int i) {
		// The constructor accepts any collection, so this cast throws ClassCastException for an
		// element that is not Traversable. An index outside 0 to count-1 throws from the list.
		return (Traversable)children.get(i);
	}

}
