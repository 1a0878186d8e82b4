package com.brarolix.mt.example.web;

import com.brarolix.mt.commons.webapp.tiles.theming.ThemingDefinitionsFactory;
import com.brarolix.mt.commons.webapp.tiles.theming.TilesTheme;

import org.apache.tiles.context.TilesRequestContext;

/**
 * Takes the theme from the request parameter "theme" (lower-case letters only); without one, the unthemed
 * definitions apply.
 */
public class RequestThemeDefinitionsFactory extends ThemingDefinitionsFactory {

	@Override
	protected TilesTheme getTheme(TilesRequestContext tilesContext) {
		String theme = tilesContext.getParam().get("theme");
		if (theme == null || !theme.matches("[a-z]{1,20}")) {
			return null;
		}
		return new TilesTheme(theme, null);
	}
}
