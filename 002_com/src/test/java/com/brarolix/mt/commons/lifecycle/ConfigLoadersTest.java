/*
 * Builds a throwaway config tree in a temporary folder, points com.brarolix.topdir at it and
 * starts the listeners with a servlet context whose artifactId is shop. Global, env and local
 * files define the same key, so the surviving value shows which tier overrides which. Files
 * prefixed shop show the artifactId selecting per-application files. tearDown clears the system
 * properties, the default Authenticator and the ESAPI override, because all three are JVM-wide and
 * would leak into later tests.
 */
package com.brarolix.mt.commons.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarolix.mt.esapi.SecurityConfigLoader;
import com.brarolix.mt.esapi.config.MTSecurityConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.servlet.ServletContextEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.owasp.esapi.ESAPI;
import org.springframework.mock.web.MockServletContext;

/**
 * The example's first listeners, SystemPropertiesLoader and SecurityConfigLoader, reading
 * ${com.brarolix.topdir}/config/{global,env,local}/... for the artifactId context-param.
 */
public class ConfigLoadersTest {
	/**
	 * A fresh folder per test, removed afterwards, so each test writes its own tree.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServletContextEvent startup;

	private void write(String path, String content) throws IOException {
		// Paths are relative to config/ under the temporary root; FileUtils creates any missing
		// parent folders.
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "config/" + path), content);
	}

	@Before
	public void topdir() throws IOException {
		// loaders.tier appears in all three tiers and loaders.globalOnly only in global, so
		// results show both override order and fall-through.
		write("global/common.system.properties", "loaders.tier=global\nloaders.globalOnly=g\n");
		write("env/common.system.properties", "loaders.tier=env\n");
		write("local/common.system.properties", "loaders.tier=local\n");
		// Though named for log4j, its entry is expected to end up as a system property as well.
		write("global/shop.log4j.properties", "loaders.log4j=TRACE\n");
		// Validator.ConfigurationFile names the shop validation file, which ESAPI must then find
		// in the same esapi folder.
		write("global/esapi/ESAPI.properties", "ESAPI.Encoder=org.owasp.esapi.reference.DefaultEncoder\n"
				+ "ESAPI.Validator=org.owasp.esapi.reference.DefaultValidator\n"
				+ "Encoder.DefaultCodecList=HTMLEntityCodec,PercentCodec,JavaScriptCodec\n"
				+ "Validator.ConfigurationFile=shop-validation.properties\n");
		write("global/esapi/shop-validation.properties", "Validator.UserName=^[a-z]{1,8}$\n");
		// The loaders find the tree through this property, cleared again in tearDown.
		System.setProperty("com.brarolix.topdir", tmp.getRoot().getPath());
		MockServletContext servletContext = new MockServletContext();
		servletContext.addInitParameter("artifactId", "shop");
		startup = new ServletContextEvent(servletContext);
	}

	@After
	public void tearDown() {
		Authenticator.setDefault(null);
		for (String key : new String[] { "com.brarolix.topdir", "loaders.tier", "loaders.globalOnly", "loaders.log4j",
				"http.proxyHost", "http.proxyUser", "http.proxyPassword" }) {
			System.clearProperty(key);
		}
		ESAPI.override(null);
	}

	@Test
	public void layeredFilesBecomeSystemProperties() throws IOException {
		new SystemPropertiesLoader().contextInitialized(startup);
		// local beats env beats global for loaders.tier, while the global-only key still comes
		// through.
		assertEquals("local", System.getProperty("loaders.tier"));
		assertEquals("g", System.getProperty("loaders.globalOnly"));
		assertEquals("TRACE", System.getProperty("loaders.log4j"));

		// the env tier is required, local is not
		new File(tmp.getRoot(), "config/local/common.system.properties").delete();
		// This load must succeed with the local file gone; the env file is deleted only
		// afterwards.
		new SystemPropertiesLoader().contextInitialized(startup);
		new File(tmp.getRoot(), "config/env/common.system.properties").delete();
		try {
			new SystemPropertiesLoader().contextInitialized(startup);
			fail("env tier missing");
		} catch (IllegalStateException expected) {
		}
		try {
			new SystemPropertiesLoader().contextInitialized(new ServletContextEvent(new MockServletContext()));
			fail("no artifactId");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void proxyCredentialsGoToTheProxyOnly() throws IOException {
		// Replaces the env file with proxy settings; global and local still define loaders.tier.
		write("env/common.system.properties", "http.proxyHost=proxy.example\nhttp.proxyUser=ann\nhttp.proxyPassword=pw\n");
		new SystemPropertiesLoader().contextInitialized(startup);
		URL page = new URL("http://shop.example/orders");
		// Asks the default Authenticator, installed by the loader, on behalf of the proxy; it
		// answers with the configured user and password.
		PasswordAuthentication proxy = Authenticator.requestPasswordAuthentication("proxy.example", null, 3128, "http",
				"proxy", "basic", page, Authenticator.RequestorType.PROXY);
		assertEquals("ann", proxy.getUserName());
		assertEquals("pw", new String(proxy.getPassword()));
		// the site asking for its own login is not given the proxy's
		assertNull(Authenticator.requestPasswordAuthentication("shop.example", null, 80, "http", "shop", "basic", page,
				Authenticator.RequestorType.SERVER));
	}

	@Test
	public void esapiRunsOnTheTopdirConfiguration() throws IOException {
		// Loading switches ESAPI to MTSecurityConfiguration, and the shop UserName rule accepts
		// lowercase names of one to eight letters and rejects markup.
		new SecurityConfigLoader().contextInitialized(startup);
		assertEquals(MTSecurityConfiguration.class, ESAPI.securityConfiguration().getClass());
		assertTrue(ESAPI.validator().isValidInput("userName", "alice", "UserName", 8, false));
		assertFalse(ESAPI.validator().isValidInput("userName", "<script>", "UserName", 8, false));
		// a file ESAPI finds nowhere else comes from the topdir's esapi folder
		String validation = IOUtils.toString(ESAPI.securityConfiguration().getResourceStream("shop-validation.properties"));
		assertTrue(validation, validation.contains("Validator.UserName"));
	}
}
