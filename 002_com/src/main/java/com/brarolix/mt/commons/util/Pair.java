package com.brarolix.mt.commons.util;

import com.brarolix.mt.commons.vo.BaseVO;

/**
 * Holds two values of any types. Either may be null.
 *
 */
public class Pair<A,B> extends BaseVO {

	private static final long serialVersionUID = 1L;

	protected A first;
	protected B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	/**
	 * Null-safe comparison: two nulls are equal.
	 */
	private static boolean equals( Object x, Object y ) {
		return ( x == null && y == null ) || ( x != null && x.equals( y ) );
	}

	/**
	 * Type arguments are not compared, so pairs with equal parts are equal whatever their declared
	 * types.
	 */
	public boolean equals( Object other ) {
		return other instanceof Pair &&
			equals(first, ((Pair)other).first) &&
			equals(second, ((Pair)other).second);
	}

	public int hashCode() {
		// Consistent with equals. A null part contributes 0.
		return (first == null ? 0 : first.hashCode()) * 41 + (second == null ? 0 : second.hashCode());
	}
}
