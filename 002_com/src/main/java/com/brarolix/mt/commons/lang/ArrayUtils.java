package com.brarolix.mt.commons.lang;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Extends {@link org.apache.commons.lang.ArrayUtils} with a few methods
 *
 */
public class ArrayUtils extends org.apache.commons.lang.ArrayUtils {

	/**
	 * A null element throws NullPointerException on unboxing. The array is sized from size(), so
	 * the collection must not change while it is being copied.
	 */
	public static long[] toLongArray(Collection<Long> values) {
		long[] valueArray = new long[values.size()];
		int position = 0;
		for (Long value : values) valueArray[position++] = value;
		return valueArray;
	}

	/**
	 * Used when the size is not known in advance. Values are collected into a growable primitive
	 * list and then copied out. A null element throws NullPointerException.
	 */
	public static long[] toLongArray(Iterable<? extends Long> values) {
		TLongList longList = new TLongArrayList();
		for (Long value : values) longList.add(value);
		return longList.toArray();
	}

	/**
	 * Each value is boxed. The same collector is returned, so calls can be chained.
	 */
	public static <T extends Collection<Long>> T collectLongs(long[] values, T collector) {
        for (long v : values) {
            collector.add(v);
        }
        return collector;
	}

    /**
     * Returns a new array containing given first element, and the rest of in <code>extra</code>.
     */
    public static Object[] combine(Object o, Object... extra) {
        // A null varargs array, as in combine(x, (Object[]) null), counts as empty and gives a
        // one-element array.
        Object[] additional = extra != null ? extra : EMPTY_OBJECT_ARRAY;
        Object[] result = new Object[additional.length + 1];
        result[0] = o;
        System.arraycopy(additional, 0, result, 1, additional.length);
        return result;
    }

    /**
     * Like {@link #toObject(long[])}, but returns a fixed-size List.
     *
     * Based on {@link Arrays#asList(Object[])}, but takes a long[] instead of a Long[].
     */
    public static List<Long> toList(long[] arr) {
        return Arrays.asList(toObject(arr));
    }

    /**
     * This method allows scenarios where {@link Collection#toArray(Object[])} fails to produce a typed array,
     * such as when it's called with {@code new T[0]}, and T is a generic type.
     */
    public static <T> T[] toArray(Collection<T> c, Class<T> cl) {
        // A null collection gives null instead of an exception.
        if (c == null) return null;
        // The typed array is sized exactly to c.size(), so toArray fills it with elements of
        // runtime type cl.
        return c.toArray((T[]) Array.newInstance(cl, c.size()));
    }



}
