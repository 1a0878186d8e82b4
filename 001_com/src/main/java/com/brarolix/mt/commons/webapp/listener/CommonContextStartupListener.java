/*
 * Publishes static resource information as servlet context attributes at web application startup.
 * It reads the Spring bean "version" and takes the static resource version from a properties file
 * or, failing that, from the bean's raw version. It exposes that version under MGH_VERSION and as
 * part of the path under MGH_PATH. A SupportInformation bean, if one is defined, is exposed under
 * MGH_SUPPORT; its absence is only logged.
 */
package com.brarolix.mt.commons.webapp.listener;

import com.brarolix.mt.commons.util.VersionFromMaven;
import com.brarolix.mt.commons.webapp.util.SupportInformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class CommonContextStartupListener implements ServletContextListener {

	private final Log LOG = LogFactory.getLog(getClass());

	public static final String ATTR_KEY = "MGH_PATH";
	public static final String VERSION_ATTR_KEY = "MGH_VERSION";
	public static final String MGH_SUPPORT_ATTR_KEY = "MGH_SUPPORT";
	public static final String PATH_PREFIX = "static";

	public static final String STATIC_VERSION_FILE = "staticResourceVersion.properties";
	public static final String STATIC_VERSION_PROPERTY = "staticResourceVersion";
	
	@Override
	public void contextInitialized(ServletContextEvent e) {
		ServletContext servletContext = e.getServletContext();
		// Throws if no root web application context is registered, so the Spring context must
		// already be loaded when this listener runs.
		ApplicationContext applicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
		// The bean named "version" must exist and be a VersionFromMaven.Bean, otherwise startup
		// fails with a Spring or cast exception.
		VersionFromMaven.Bean version = (VersionFromMaven.Bean)applicationContext.getBean("version");
		LOG.info("Attempting to determine static version from " + STATIC_VERSION_FILE + " file.");
		String staticVersion = getStaticResourceVersion(servletContext);
		
		// Null covers a missing file, a read error and a file without the staticResourceVersion
		// property.
		if (null == staticVersion) {
			LOG.info("Could not determine static from from properties file, defaulting to maven version.");
			staticVersion = version.getRawVersion();
		}

		LOG.info("Exposing '" + VERSION_ATTR_KEY + "' as <" + staticVersion + "> in servlet context");
		servletContext.setAttribute(VERSION_ATTR_KEY, staticVersion);

		// Joined with '/', so artifact "shop" and version "1.4" give "static/shop/1.4".
		String mghPath = StringUtils.join(new String[] { PATH_PREFIX, version.getArtifactId(), staticVersion }, '/');
		LOG.info("Exposing '" + ATTR_KEY + "' as <" + mghPath + "> in servlet context");
		servletContext.setAttribute(ATTR_KEY, mghPath);

		try {
            // Lookup by type; when no bean of that type is defined, the attribute is left unset.
            SupportInformation supportInformation =  applicationContext.getBean(SupportInformation.class);
            LOG.info("Exposing '" + MGH_SUPPORT_ATTR_KEY + "' in servlet context");
            servletContext.setAttribute(MGH_SUPPORT_ATTR_KEY, supportInformation);
        } catch (NoSuchBeanDefinitionException be) {
            LOG.info("SupportInformation has not been configured, '" + MGH_SUPPORT_ATTR_KEY + "' will not be exposed in servlet context");
        }
	}

	@Override
	public void contextDestroyed(ServletContextEvent e) {

	}
	
	private String getStaticResourceVersion(ServletContext servletContext) {
		String version = null;
		Properties props = new Properties();
		try {
			// A relative name, so it is first resolved against this class's package; the copy
			// under /WEB-INF/classes is then tried through the servlet context.
			InputStream is = this.getClass().getResourceAsStream(STATIC_VERSION_FILE);
			if (null == is) {
				is = servletContext.getResourceAsStream("/WEB-INF/classes/"+STATIC_VERSION_FILE);
			}
			if (is != null) {
				try {
					props.load(is);
				} finally {
					// Closed in finally so the stream is released even when loading fails.
					is.close();
				}
				version = props.getProperty(STATIC_VERSION_PROPERTY);
			}
		} catch(IOException e) {
			LOG.error("Unable to load static version ID from classpath");
		}
		return version;
	}
}
