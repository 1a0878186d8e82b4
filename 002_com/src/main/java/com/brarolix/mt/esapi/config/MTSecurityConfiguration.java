package com.brarolix.mt.esapi.config;

import com.brarolix.mt.commons.spring.MTAppsPropertyPlaceholderConfigurer;
import com.brarolix.mt.esapi.SecurityConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.owasp.esapi.reference.DefaultSecurityConfiguration;

/**
 * extends a default implementation of ESAPI SecurityConfiguration
 * 
 *
 */
public class MTSecurityConfiguration extends DefaultSecurityConfiguration {

    /**
     * sets the properties of ESAPI Security Configuration
     * 
     * @param artifactId the name of Artifact
     * @param props the ESAPI properties
     */
    public MTSecurityConfiguration( String artifactId, Properties props ) {
        super( props );
    }

    /**
     * reads the resource by its filename
     */
    @Override
    public InputStream getResourceStream( String filename ) throws IOException {
        // Only FileNotFoundException falls back to the global esapi folder; any other IOException
        // from the default lookup reaches the caller.
        try {
            return super.getResourceStream( filename );
        } catch (FileNotFoundException e) {
            return loadExternalConfiguration( filename );
        }
    }
    
    /**
     * reads the resource by its filename from global dir
     * 
     * @param resourceFile
     * @return Input stream to the specified resource
     * @throws FileNotFoundException
     */
    private InputStream loadExternalConfiguration( String resourceFile ) throws FileNotFoundException {
        // The global copy is looked up under esapi/, so a name like "ESAPI.properties" resolves to
        // the base path plus "esapi/ESAPI.properties".
        if( isResourcePresent( SecurityConfigLoader.DEFAULT_ESAPI_FOLDER + resourceFile,
                               MTAppsPropertyPlaceholderConfigurer.LocationType.GLOBAL ) ) {
            return loadFile( SecurityConfigLoader.DEFAULT_ESAPI_FOLDER + resourceFile, 
                             MTAppsPropertyPlaceholderConfigurer.LocationType.GLOBAL );
        } else {
            // Throwing FileNotFoundException keeps the same failure type as the default lookup
            // when neither place has the file.
            throw new FileNotFoundException( "Resource :" + resourceFile + " could not be found" );
        }
    }
    
    /**
     * returns true if the ESAPI properties file @param resourceFile is present
     * i.e. if ESAPI.properties and Validation.properties are present
     * 
     * @param resourceFile is the ESAPI.properties or Validation.properties
     * @return boolean to indicate if properties file is present
     */
    private boolean isResourcePresent( String resourceFile, MTAppsPropertyPlaceholderConfigurer.LocationType locationType ) {
        String path = MTAppsPropertyPlaceholderConfigurer.getBasePath( locationType ) + resourceFile;
        File file = new File( path );
        // A file that exists but cannot be read counts as absent. The file can still change before
        // it is opened, so the open may throw FileNotFoundException anyway.
        return file.exists() && file.canRead();
    }
    
    /**
     * opens the ESAPI properties file i.e. ESAPI.properties and Validation.properties
     * and returns input stream for its location
     * 
     * @param resourceFile
     * @param locationType the location whose base path is used
     * @return fileInputstream to the specified resource @param resourceFile
     * @throws FileNotFoundException
     */
    private InputStream loadFile( String resourceFile, MTAppsPropertyPlaceholderConfigurer.LocationType locationType ) throws FileNotFoundException {
        String path = MTAppsPropertyPlaceholderConfigurer.getBasePath( locationType ) + resourceFile;
        // The caller owns the returned stream and must close it.
        return new FileInputStream( path );
    }

}
