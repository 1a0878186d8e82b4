/*
 * Servlet context listener that copies property files into the JVM system properties when the web
 * application starts. Paths come from MTAppsPropertyPlaceholderConfigurer.getFullPath, using a
 * location type and a file name. The shared "common.system" file is loaded from the GLOBAL, ENV
 * and LOCAL locations in that order. The application's "<artifactId>.log4j" file is then loaded
 * from GLOBAL and ENV. After each successful load, an HTTP proxy authenticator is installed if the
 * properties now define a proxy user, password and host.
 */
package com.brarolix.mt.commons.lifecycle;

import com.brarolix.mt.commons.spring.MTAppsPropertyPlaceholderConfigurer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;

public class SystemPropertiesLoader implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sc) {
        // The order matters because each load calls putAll over the system properties. A key
        // present in several files keeps the value from the last one read, so LOCAL overrides ENV,
        // and ENV overrides GLOBAL.
        loadPropertiesIntoSystem("common.system", true, MTAppsPropertyPlaceholderConfigurer.LocationType.GLOBAL);
        loadPropertiesIntoSystem("common.system", true, MTAppsPropertyPlaceholderConfigurer.LocationType.ENV);
        // The LOCAL and ENV files are optional, and a missing one is only reported. A missing
        // GLOBAL file stops startup with an exception.
        loadPropertiesIntoSystem("common.system", false, MTAppsPropertyPlaceholderConfigurer.LocationType.LOCAL);

        loadPropertiesIntoSystem(getArtifactId(sc) + ".log4j", true, MTAppsPropertyPlaceholderConfigurer.LocationType.GLOBAL);
        loadPropertiesIntoSystem(getArtifactId(sc) + ".log4j", false, MTAppsPropertyPlaceholderConfigurer.LocationType.ENV);
    }

    public void contextDestroyed(ServletContextEvent sc) {
    }


    /**
     * Reads the artifactId context init parameter, which names the per-application log4j property
     * file. A null, empty or whitespace-only value is printed to stderr and throws
     * IllegalStateException, which aborts contextInitialized.
     */
    public static String getArtifactId(ServletContextEvent sc) {
        String artifactId = sc.getServletContext().getInitParameter("artifactId");
        if (StringUtils.isBlank(artifactId)) {
            String msg = "No <artifactName> init parameter";
            System.err.println(SystemPropertiesLoader.class.getCanonicalName() + ": " + msg);
            throw new IllegalStateException(msg);
        }
        return artifactId;
    }

    private void loadPropertiesIntoSystem(String fileName, boolean failIfMissing, MTAppsPropertyPlaceholderConfigurer.LocationType locationType) {
        String path = MTAppsPropertyPlaceholderConfigurer.getFullPath(locationType, fileName);
        System.out.println(this.getClass().getCanonicalName() + ": Trying to put properties from " + path + " into system");
        Properties props = new Properties();
        // try-with-resources closes the stream on both success and failure. A read error after a
        // partial load leaves props unmerged, because putAll only runs once load has returned.
        try (FileInputStream in = new FileInputStream(path)) {
            props.load(in);
            System.getProperties().putAll(props);
            // This runs after every successful file. A later file that changes the proxy settings
            // installs a new default authenticator, which replaces the earlier one.
            installProxyAuthenticatorIfNeeded();
        } catch (IOException e) {
            String msg = "Failed to read from " + path;
            System.err.println(this.getClass().getCanonicalName() + ": " + msg + ": " + e.getMessage());
            if (failIfMissing) {
                throw new IllegalStateException(msg, e);
            }
        }
    }

    /**
     * The user and password are read once, when the authenticator is installed, and captured in
     * the anonymous class. Later changes to the system properties do not affect it until this
     * method runs again.
     */
    private void installProxyAuthenticatorIfNeeded() {
        final String user = System.getProperty("http.proxyUser");
        final String password = System.getProperty("http.proxyPassword");
        final String host = System.getProperty("http.proxyHost");
        if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password) && StringUtils.isNotBlank(host)) {
            System.out.println(String.format("Detected http proxy settings (%s@%s), will setup authenticator", user, host));
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    // proxy credentials go to the proxy alone, never to the server at the other end
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password.toCharArray()) : null;
                }
            });
        }
    }

}
