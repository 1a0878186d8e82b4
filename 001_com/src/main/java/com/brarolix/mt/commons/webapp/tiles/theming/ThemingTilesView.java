package com.brarolix.mt.commons.webapp.tiles.theming;

import java.util.Locale;

import org.springframework.web.servlet.view.tiles2.TilesView;

/**
 * Themed Tiles 2 View that always reports its layout resource as available.
 * 
 */
public class ThemingTilesView extends TilesView {

	@Override
	public boolean checkResource(Locale locale) throws Exception {
		// Always true, so the view is used without checking first that the resource exists.
		return true;
	}
}
