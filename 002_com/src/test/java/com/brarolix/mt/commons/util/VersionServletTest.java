/*
 * Drives VersionServlet through mock config, request and response objects, checking headers and
 * body text after each init. Init is called on the same servlet with a known artifact, with an
 * unknown one, and on a fresh servlet with none. VersionFromMaven is read for an artifact whose
 * properties file has a header, and VersionWeb is run against two temporary web roots while a
 * log4j appender captures what it logs.
 */
package com.brarolix.mt.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Date;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The example's /version (VersionServlet with an artifactId init-param), the version log at start-up
 * (VersionWeb) and VersionFromMaven under both pom.properties layouts (with maven-archiver's old comment
 * header, and without it as maven-archiver 3.5+ writes it).
 */
public class VersionServletTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A null artifactId leaves the init parameter out, so init can be checked for refusal.
	 */
	private static MockServletConfig config(String artifactId) {
		MockServletConfig config = new MockServletConfig(new MockServletContext(), "version");
		if (artifactId != null) {
			config.addInitParameter("artifactId", artifactId);
		}
		return config;
	}

	/**
	 * Every response must be text/plain and uncached; the body is returned for the caller to
	 * compare.
	 */
	private static String get(VersionServlet servlet) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		servlet.service(new MockHttpServletRequest("GET", "/version"), res);
		assertEquals("text/plain", res.getContentType());
		assertEquals("no-store, no-cache, must-revalidate", res.getHeader("Cache-Control"));
		return res.getContentAsString();
	}

	@Test
	public void versionPageShowsTheVersionAndTheHost() throws Exception {
		VersionServlet servlet = new VersionServlet();
		MockServletConfig config = config("archiver-3.6");
		servlet.init(config);
		assertSame(config, servlet.getServletConfig());
		assertEquals("version", servlet.getServletName());

		// For this artifact, the expected build time is the last-modified date of its
		// pom.properties on the classpath.
		String packaged = new Date(new ClassPathResource("META-INF/maven/mgh.mt/archiver-3.6/pom.properties").lastModified()).toString();
		String host = InetAddress.getLocalHost().getHostName();
		// Carriage returns are stripped, so the comparison does not depend on line endings.
		assertEquals("1.0-SNAPSHOT build on " + packaged + "\nRunning on " + host + "\n", get(servlet).replace("\r", ""));

		// Re-initializing the same servlet with an unknown artifact turns the first line into
		// "unknown", while the host line stays.
		servlet.init(config("no-such-artifact"));
		assertEquals("unknown\nRunning on " + host + "\n", get(servlet).replace("\r", ""));
		try {
			// Init without an artifactId must throw ServletException.
			new VersionServlet().init(config(null));
			fail("no artifactId");
		} catch (ServletException expected) {
		}
	}

	@Test
	public void oldArchiverHeaderGivesTheBuildTime() {
		// With the header present, the build time comes from the file itself rather than from a
		// timestamp on disk.
		assertEquals("2.3 build on Tue Mar 05 10:00:00 UTC 2013", VersionFromMaven.getVersion("archiver-2.5"));
	}

	@Test
	public void versionWebLogsVersionTxt() throws Exception {
		File webapp = tmp.newFolder("webapp");
		// The file's text must be logged at INFO on its own tab-indented line.
		FileUtils.writeStringToFile(new File(webapp, "WEB-INF/version.txt"), "build 77 of example");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
		Logger.getLogger(VersionWeb.class).addAppender(appender);
		try {
			new VersionWeb().contextInitialized(new ServletContextEvent(new MockServletContext(webapp.toURI().toString())));
			// The folder root has no WEB-INF/version.txt, so this second listener must log a WARN.
			new VersionWeb().contextInitialized(new ServletContextEvent(new MockServletContext(tmp.getRoot().toURI().toString())));
		} finally {
			// Removed in finally, so later logging from VersionWeb is not written into this test's
			// buffer.
			Logger.getLogger(VersionWeb.class).removeAppender(appender);
		}
		assertTrue(log.toString(), log.toString().startsWith("INFO \n\tbuild 77 of example\nWARN \n\tFailed to find/read WEB-INF/version.txt"));
	}
}
