/*
 * Value type naming a Tiles theme as a name plus an ordered list of sub-theme names. It rewrites a
 * definitions file path into a themed one and steps back toward less specific themes. getParent
 * drops the last sub-theme, then the sub-themes altogether, then reaches the root theme, which
 * leaves paths unchanged. Equality and hashing compare the name and the sub-theme arrays element
 * by element.
 */
package com.brarolix.mt.commons.webapp.tiles.theming;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents Tiles theme.
 * 
 */
public class TilesTheme {

	/** Unthemed theme */
	static final TilesTheme ROOT_THEME = new TilesTheme("", null);

	/**
	 * Matches path, file name of a definition and extension.
	 */
	private static final Pattern filePathPattern = Pattern.compile("(.*/)(.*)(\\.xml)");

	private final String name;

	private final String[] subThemeNames;

	public TilesTheme(String name, String[] subThemeNames) {
		this.name = name;
		this.subThemeNames = subThemeNames;
	}

	public String getThemedPath(String filePath) {
		if (isRoot()) {
			return filePath;
		}

		// The path must contain a '/' and end in ".xml", and the greedy first group takes
		// everything up to the last slash. For example, name "blue" with sub-themes a and b maps
		// "/WEB-INF/tiles/defs.xml" to "/WEB-INF/tiles/blue/defs_a_b.xml".
		Matcher matcher = filePathPattern.matcher(filePath);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Unsupported tiles def file path format: " + filePath);
		}

		// add theme to the filename
		String directory = matcher.group(1);
		String fileName = matcher.group(2);
		String extension = matcher.group(3);
		StringBuilder themedPath = new StringBuilder(directory);
		themedPath.append(name).append('/').append(fileName);
		if (!ArrayUtils.isEmpty(subThemeNames)) {
			for (final String subThemeName : subThemeNames) {
				themedPath.append('_').append(subThemeName);
			}
		}
		themedPath.append(extension);

		return themedPath.toString();
	}

	/**
	 * For blue with [a, b] the chain is blue with [a], then blue with no sub-themes, then the root
	 * theme, whose parent is null.
	 */
	public TilesTheme getParent() {
		if (isRoot()) {
			return null;
		} else if (ArrayUtils.isEmpty(subThemeNames)) {
			return ROOT_THEME;
		} else if (1 == subThemeNames.length) {
			return new TilesTheme(name, null);
		} else {
			return new TilesTheme(name, (String[])ArrayUtils.subarray(subThemeNames, 0, subThemeNames.length - 1));
		} 
	}
	
	/**
	 * Any null or whitespace-only name counts as root, whatever the sub-themes.
	 */
	public boolean isRoot() {
		return StringUtils.isBlank(name);
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31).append(name).append(subThemeNames).toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		final TilesTheme other = (TilesTheme) obj;
		if (!StringUtils.equals(name, other.name)) {
			return false;
		}

		if (!ArrayUtils.isEquals(subThemeNames, other.subThemeNames)) {
			return false;
		}

		return true;
	}
}
