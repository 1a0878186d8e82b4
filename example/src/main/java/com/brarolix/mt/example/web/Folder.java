/*
 * Tree node fixed at construction: the varargs children are copied into a private list, which the
 * Traversable methods expose by iterator, by count and by index.
 */
package com.brarolix.mt.example.web;

import com.brarolix.mt.commons.vo.Traversable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of the tree page.
 */
public class Folder implements Traversable {
	private final String id;
	private final String title;
	private final String link;
	private final List<Folder> children = new ArrayList<Folder>();

	/**
	 * Passing no children makes a leaf with count 0.
	 */
	public Folder(String id, String title, String link, Folder... children) {
		this.id = id;
		this.title = title;
		this.link = link;
		for (Folder child : children) {
			this.children.add(child);
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public Iterator getChildren() {
		return children.iterator();
	}

	public int getChildrenCount() {
		return children.size();
	}

	/**
	 * An index outside 0..count-1 makes the list throw IndexOutOfBoundsException.
	 */
	public Traversable getChild(int i) {
		return children.get(i);
	}
}
