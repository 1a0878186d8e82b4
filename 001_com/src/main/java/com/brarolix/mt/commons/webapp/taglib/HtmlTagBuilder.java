/*
 * Writes HTML markup straight to a JspWriter and keeps a stack of tag names whose start tags are
 * written but not yet closed. beginOpen writes "<name" and pushes the name, attribute calls add to
 * that start tag, and endOpen finishes it, popping the name again when the tag is self-closing.
 * close and closeAll pop names and write the matching end tags, so end tags mirror the order tags
 * were opened in. Every method returns the builder, so calls can be chained.
 */
package com.brarolix.mt.commons.webapp.taglib;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.JspFragment;

public class HtmlTagBuilder {
	private final JspWriter writer;
	/**
	 * Used as a stack through push and pop at the head, so the most recently opened tag is always
	 * first.
	 */
	private final LinkedList<String> openTags = new LinkedList<String>();

	public HtmlTagBuilder(JspWriter writer) {
		this.writer = writer;
	}

	public HtmlTagBuilder open(String tag) throws IOException {
		return open(tag, false);
	}

	public HtmlTagBuilder open(String tag, boolean selfClosing) throws IOException {
		beginOpen(tag);
		endOpen(selfClosing);
		return this;
	}

	public HtmlTagBuilder beginOpen(String tag) throws IOException {
		openTags.push(tag);
		writer.print("<");
		writer.print(tag);
		return this;
	}

	public HtmlTagBuilder endOpen() throws IOException {
		return endOpen(false);
	}

	public HtmlTagBuilder endOpen(boolean selfClosing) throws IOException {
		if (selfClosing) {
			openTags.pop();
			writer.print(" />");
		} else {
			writer.print(">");
		}
		return this;
	}

	/**
	 * Writes nothing when no values are given or every value is null. Otherwise it joins only the
	 * non-null values with single spaces, so attribute("class", "a", null, "b") writes ` class="a
	 * b"`. It must be called between beginOpen and endOpen.
	 */
	public HtmlTagBuilder attribute(String name, Object... values) throws IOException {
		boolean empty = true;
		for (Object value : values) {
			if (null != value) {
				empty = false;
				break;
			}
		}
		if (!empty) {
			writer.print(" ");
			writer.print(name);
			writer.print("=\"");
			boolean firstValue = true;
			for (Object value : values) {
				if (null != value) {
					if (!firstValue) {
						writer.print(" ");
					}
					writer.print(value);
					firstValue = false;
				}
			}
			writer.print("\"");
		}
		return this;
	}

	public HtmlTagBuilder attributes(Map<String, Object> attributes) throws IOException {
		return attributes(attributes, Collections.<String> emptySet());
	}

	/**
	 * Unlike attribute, entries are written even when their value is null. Keys found in excluded
	 * are skipped.
	 */
	public HtmlTagBuilder attributes(Map<String, Object> attributes, Set<String> excluded) throws IOException {
		for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
			if (!excluded.contains(attribute.getKey())) {
				writer.print(" ");
				writer.print(attribute.getKey());
				writer.print("=\"");
				writer.print(attribute.getValue());
				writer.print("\"");
			}
		}
		return this;
	}

	public HtmlTagBuilder fragment(JspFragment fragment) throws IOException, JspException {
		if (null != fragment) {
			fragment.invoke(writer);
		}
		return this;
	}

	public HtmlTagBuilder content(String content) throws IOException {
		writer.write(content);
		return this;
	}

	/**
	 * Throws IllegalStateException once every opened tag has been closed.
	 */
	public HtmlTagBuilder close() throws IOException {
		if (openTags.isEmpty()) {
			throw new IllegalStateException("All tags have been closed.");
		}
		writer.print("</");
		writer.print(openTags.pop());
		writer.print(">");
		return this;
	}

	public HtmlTagBuilder closeAll() throws IOException {
		// Iterating from the head gives the innermost tag first, so after open("div") and
		// open("span") this writes "</span></div>".
		for (String tag : openTags) {
			writer.print("</");
			writer.print(tag);
			writer.print(">");
		}
		openTags.clear();
		return this;
	}

	public HtmlTagBuilder newLine() throws IOException {
		writer.println();
		return this;
	}
}
