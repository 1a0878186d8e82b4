package com.brarolix.mt.commons.util;

import com.brarolix.mt.commons.vo.BaseVO;

import java.util.Collection;

/**
 * It would be convenient to use for recordsets, because you can attach three
 * different types of objects into the trio, for parts of a record.
 *
 */

public class Trio<A,B,C> extends BaseVO {

	private static final long serialVersionUID = 1L;

	protected A first;
	protected B second;
	protected C third;


	/**
	 * Holds three values of any types. All of them may be null.
	 */
	public Trio(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	/**
	 * Null-safe comparison: two nulls are equal.
	 */
	private static boolean equals( Object x, Object y ) {
		return ( x == null && y == null ) || ( x != null && x.equals( y ) );
	}

	/**
	 * Type arguments are not compared, so trios with equal parts are equal whatever their declared
	 * types.
	 */
	public boolean equals( Object other ) {
		return other instanceof Trio &&
			equals(first, ((Trio)other).first) &&
			equals(second, ((Trio)other).second) &&
			equals(third, ((Trio)other).third);
	}

	public int hashCode() {
		// Consistent with equals. A null part contributes 0.
		return hashOfPart(first) * 41 + hashOfPart(second) * 17 + hashOfPart(third);
	}

	private int hashOfPart(Object part) {
		return part == null ? 0 : part.hashCode();
	}

	/**
	 * @param reverse Whether to reverse the order of the three items of this trio
	 * @return An object array with the three parts of this trio, reversed if requested.
	 */
	public Object[] toArray(boolean reverse) {
		return reverse ? new Object[]{third, second, first} : new Object[]{first, second, third};
	}

	/**
	 * @return An object array with the three parts of this trio in their original order.
	 */
	public Object[] toArray() {
		return toArray(false);
	}

	/**
	 * A null array gives null. A null element throws.
	 */
	public static Object[][] toArray(Trio[] trios, boolean reverse) {
		if (trios == null) {
			return null;
		}
		final Object[][] arr = new Object[trios.length][];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = trios[i].toArray(reverse);
		}
		return arr;
	}

	public static Object[][] toArray(Trio[] trios) {
		return toArray(trios, false);
	}

	public static Object[][] toArray(Collection<Trio<?,?,?>> trios, boolean reverse) {
		if (trios == null) {
			return null;
		}
		final Object[][] arr = new Object[trios.size()][];
		int i = 0;
		for (Trio<?,?,?> t : trios) {
			arr[i++] = t.toArray(reverse);
		}
		return arr;
	}

	public static Object[][] toArray(Collection<Trio<?,?,?>> trios) {
		return toArray(trios, false);
	}
}
