package com.brarolix.mt.commons.webapp.tiles.theming;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tiles.Definition;
import org.apache.tiles.definition.DefinitionsReader;
import org.apache.tiles.definition.NoSuchDefinitionException;

/**
 * Reads the definitions of a theme: for each source URL, the theme's own file (see
 * {@link TilesTheme#getThemedPath(String)}) is laid over its parent theme's, down to the unthemed
 * files, so a themed definition overrides the parent's one of the same name. A themed file that
 * does not exist is skipped. "extends" is resolved once the layers are merged, and the result is
 * cached per theme.
 */
public class ThemingDefinitionDAO {
	private static final Log LOG = LogFactory.getLog(ThemingDefinitionDAO.class);

	private DefinitionsReader reader;

	private List<URL> sourceURLs;

	private final Map<TilesTheme, Map<String, Definition>> theme2definitions = new HashMap<TilesTheme, Map<String, Definition>>();

	public void setReader(DefinitionsReader reader) {
		this.reader = reader;
	}

	public void setSourceURLs(List<URL> sourceURLs) {
		this.sourceURLs = sourceURLs;
	}

	public Definition getDefinition(String name, TilesTheme theme) {
		return getDefinitions(theme == null ? TilesTheme.ROOT_THEME : theme).get(name);
	}

	private synchronized Map<String, Definition> getDefinitions(TilesTheme theme) {
		Map<String, Definition> definitions = theme2definitions.get(theme);
		if (definitions == null) {
			definitions = loadRawDefinitions(theme);
			final Set<String> resolved = new HashSet<String>();
			for (Definition definition : definitions.values()) {
				resolveInheritance(definition, definitions, resolved);
			}
			theme2definitions.put(theme, definitions);
		}
		return definitions;
	}

	/**
	 * The parent theme's definitions (copied, as resolving changes them) with this theme's on top.
	 */
	private Map<String, Definition> loadRawDefinitions(TilesTheme theme) {
		final Map<String, Definition> definitions = new HashMap<String, Definition>();
		final TilesTheme parent = theme.getParent();
		if (parent != null) {
			for (Definition definition : loadRawDefinitions(parent).values()) {
				definitions.put(definition.getName(), new Definition(definition));
			}
		}
		for (URL url : sourceURLs) {
			final Map<String, Definition> themed = read(url, theme);
			if (themed != null) {
				definitions.putAll(themed);
			}
		}
		return definitions;
	}

	private Map<String, Definition> read(URL url, TilesTheme theme) {
		final InputStream in;
		try {
			in = new URL(theme.getThemedPath(url.toExternalForm())).openStream();
		} catch (IOException e) {
			LOG.debug("No definitions of theme " + theme + " for " + url);
			return null;
		}
		try {
			return reader.read(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				LOG.warn("Failed to close " + url, e);
			}
		}
	}

	private void resolveInheritance(Definition definition, Map<String, Definition> definitions, Set<String> resolved) {
		if (!definition.isExtending() || resolved.contains(definition.getName())) {
			return;
		}
		resolved.add(definition.getName());
		final Definition parent = definitions.get(definition.getExtends());
		if (parent == null) {
			throw new NoSuchDefinitionException("Definition " + definition.getName() + " extends the unknown "
					+ definition.getExtends());
		}
		resolveInheritance(parent, definitions, resolved);
		definition.inherit(parent);
	}
}
