package com.brarolix.mt.commons.webapp.tiles.theming;

import java.util.Map;

import org.apache.tiles.Definition;
import org.apache.tiles.context.TilesRequestContext;
import org.apache.tiles.definition.Definitions;
import org.apache.tiles.definition.DefinitionsFactory;

/**
 * {@link DefinitionsFactory} that supports theming.
 * 
 * This factory delegates to the configured {@link ThemingDefinitionDAO}, passing it the result of the {@link #getTheme(TilesRequestContext)} method. Subclasses are required to compute
 * the theme.
 * 
 */
public abstract class ThemingDefinitionsFactory implements DefinitionsFactory {

	private ThemingDefinitionDAO definitionDao;

	/**
	 * Configuration is done through the definition DAO; the init method is not supported.
	 */
	public void setDefinitionDao(ThemingDefinitionDAO definitionDao) {
		this.definitionDao = definitionDao;
	}

	/**
	 * The theme is computed per request, and the DAO resolves the named definition for that theme.
	 * setDefinitionDao must have been called first.
	 */
	public Definition getDefinition(String name, TilesRequestContext tilesContext) {
		return definitionDao.getDefinition(name, getTheme(tilesContext));
	}

	/**
	 * Subclasses derive the theme from the request, and the result goes straight to the DAO.
	 */
	protected abstract TilesTheme getTheme(TilesRequestContext tilesContext);

	/**
	 * @throws UnsupportedOperationException
	 * @deprecated This method is not supported
	 */
	@Deprecated
	public void init(Map<String, String> params) {
		// Configuration comes only through setDefinitionDao, so Tiles-style init is refused.
		throw new UnsupportedOperationException("The init method is not supported");
	}

	/**
	 * @throws UnsupportedOperationException
	 *             This method is not supported
	 */
	@Deprecated
	public void addSource(Object source) {
		throw new UnsupportedOperationException("The addSource method is not supported");
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Deprecated
	public Definitions readDefinitions() {
		throw new UnsupportedOperationException("The readDefinitions method is not supported");
	}

}
