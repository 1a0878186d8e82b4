package com.brarolix.mt.commons.webapp.view.json;

import net.sf.json.JsonConfig;

/**
 * Interface for a class that can initialize the JsonResponseView.
 * This can register value processors, default processors and perform other initialization.
 */
public interface JsonResponseViewInitializer {
	/**
	 * Called from the JsonResponseView constructor, on that view's shared default config.
	 */
	public abstract void initializeJsonConfig(JsonConfig jsonConfig);
}
