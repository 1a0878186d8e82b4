package com.brarolix.mt.esapi;

import com.brarolix.mt.commons.lifecycle.SystemPropertiesLoader;
import com.brarolix.mt.commons.spring.MTAppsPropertyPlaceholderConfigurer;
import com.brarolix.mt.commons.util.IOUtils;
import com.brarolix.mt.esapi.config.MTSecurityConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * reads all ESAPI properties files i.e. ESAPI.properties and Validation.properties
 * and sets them as overriding properties by using ESAPI override mechanism
 *
 */
public class SecurityConfigLoader implements ServletContextListener{
    private static Log logger = LogFactory.getLog(SecurityConfigLoader.class);

	/** the name of ESAPI config directory*/
	public static final String DEFAULT_ESAPI_FOLDER = "esapi/";

	/** the ESAPI configurable properties -- ESAPI.properties, Validation.properties*/
	private final Properties props = new Properties();

	/**
	 * reads following two ESAPI properties files
	 * 1. ESAPI.properties
	 * 2. Validation.properties
	 */
	public void contextInitialized(ServletContextEvent sce) {

		// load ESAPI.properties file
		addProperties("esapi/ESAPI.properties", MTAppsPropertyPlaceholderConfigurer.LocationType.GLOBAL);

		// get validation file name 
		String validationProperties = props.getProperty("Validator.ConfigurationFile", "validation.properties");

		// load validation properties file 
		addProperties(DEFAULT_ESAPI_FOLDER + validationProperties, MTAppsPropertyPlaceholderConfigurer.LocationType.GLOBAL);

		// override the current security configuration to the one with properties
		ESAPI.override(new MTSecurityConfiguration(SystemPropertiesLoader.getArtifactId(sce), props));
	}

	/**
	 * loads ESAPI configurable properties file of @param resourceFile name 
	 * from @param locationType into properties
	 * 
	 */
	private void addProperties(String resourceFile, MTAppsPropertyPlaceholderConfigurer.LocationType locationType) {
		FileInputStream is = null;
		// The path is built by plain concatenation, so the base path must end with a separator,
		// e.g. base "/conf/" gives "/conf/esapi/ESAPI.properties".
		String path = MTAppsPropertyPlaceholderConfigurer.getBasePath( locationType ) + resourceFile ;
		logger.debug("Loading Properties from " + path);
		try {
			is = new FileInputStream( path );
			// Keys loaded later replace equal keys already in props, so Validation settings win
			// over ESAPI.properties where they clash.
			props.load( is );

		} catch (IOException e) {
			// A missing or unreadable file, including FileNotFoundException, is only logged; props
			// keeps what earlier loads put in and startup goes on.
			logger.error("Failed to read from " + path, e);

		} finally {
			// is is still null here when the file could not be opened.
			IOUtils.closeQuietly( is );
		}
	}
	
	/**
	 * clears the properties
	 */
	public void contextDestroyed(ServletContextEvent sce) {
	   if( null != props ) {
		   props.clear();  
	   }
	}
}
