package com.brarolix.mt.commons.util;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A first-in first-out collection of fixed capacity: when it is full, adding an element drops the
 * oldest one. Iterates oldest first. Not synchronized.
 */
public class CircularFifoQueue<E> extends AbstractCollection<E> {
	private final int capacity;
	private final ArrayDeque<E> elements;

	public CircularFifoQueue(int capacity) {
		this.capacity = capacity;
		this.elements = new ArrayDeque<E>(capacity);
	}

	@Override
	public boolean add(E e) {
		if (elements.size() == capacity) {
			elements.removeFirst();
		}
		return elements.add(e);
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
