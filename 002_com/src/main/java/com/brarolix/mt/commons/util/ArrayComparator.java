package com.brarolix.mt.commons.util;

import java.io.Serializable;
import java.util.Comparator;

import org.springframework.util.Assert;
import org.springframework.util.comparator.NullSafeComparator;

public class ArrayComparator implements Comparator<Object[]>, Serializable {
	private static final long serialVersionUID = 8008895209078837645L;

	private Comparator elementCmp;

	public ArrayComparator() {
		this(NullSafeComparator.NULLS_HIGH);
	}

	public ArrayComparator(Comparator c) {
		this.elementCmp = c;
		Assert.notNull(c, "element comparator cannot be null");
	}

	@Override
	public int compare(Object[] arr1, Object arr2[]) {
		/* A null array sorts before a non-null one. */
		if (arr1 == null && arr2 == null) {
			return 0;
		}
		if (arr1 == null && arr2 != null) {
			return -1;
		}
		if (arr1 != null && arr2 == null) {
			return 1;
		}

		for (int i = 0; i < arr1.length && i < arr2.length; i++) {
			int res = elementCmp.compare(arr1[i], arr2[i]);
			if (res != 0) {
				/* If they are ranked differently, just return. */
				return res;
			}
		}

		/*
		 * At this point, every element compared equally. Consider whichever is
		 * shorter to be "smaller".
		 */
		return arr1.length - arr2.length;
	}
}
