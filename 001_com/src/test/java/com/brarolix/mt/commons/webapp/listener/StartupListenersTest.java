/*
 * Calls the start-up and session listeners directly with hand-built servlet contexts and events,
 * then inspects log4j levels, servlet-context attributes and the thread's InvocationContext and
 * MDC. tearDown undoes what a test can leave behind (the configLocation system property, the log4j
 * configuration and the thread-local context), so the order of tests does not matter.
 */
package com.brarolix.mt.commons.webapp.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarolix.mt.commons.util.VersionFromMaven;
import com.brarolix.mt.commons.vo.InvocationContext;
import com.brarolix.mt.commons.webapp.WebTestSupport;
import com.brarolix.mt.commons.webapp.util.CheckingLog4jConfigListener;
import com.brarolix.mt.commons.webapp.util.SupportInformation;

import java.io.File;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSessionBindingEvent;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The example's start-up listeners (CheckingLog4jConfigListener, CommonContextStartupListener) and its
 * session listener (UserContainerSessionListener).
 */
public class StartupListenersTest {
	/**
	 * Each test gets a new directory that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty("configLocation");
		// Resetting drops the startup.probe level that the second log4j test leaves set.
		LogManager.resetConfiguration();
		InvocationContext.clearLocalContext();
		InvocationContext.clearMDC();
	}

	private static MockServletContext log4jContext(String dryRun) {
		MockServletContext servletContext = new MockServletContext();
		// The location resolves from the configLocation system property, with a class-path default
		// after "?:"; the test sets the property, so its own file is the one used.
		servletContext.addInitParameter("log4jConfigLocation", "${configLocation?:classpath:no-such-log4j.xml}");
		servletContext.addInitParameter("log4jExposeWebAppRoot", "false");
		servletContext.addInitParameter("log4jDryRun", dryRun);
		return servletContext;
	}

	@Test
	public void log4jConfigLocationTakesConfigLocationOrDryRunsNothing() throws Exception {
		// A one-line file setting the startup.probe logger to ERROR; that logger's level after
		// each listener run shows whether the file was applied.
		File config = tmp.newFile("log4j.properties");
		FileUtils.writeStringToFile(config, "log4j.logger.startup.probe=ERROR\n");
		System.setProperty("configLocation", config.toURI().toString());

		new CheckingLog4jConfigListener().contextInitialized(new ServletContextEvent(log4jContext("true")));
		// With dry run on, the file is not applied and the logger has no level of its own.
		assertNull(Logger.getLogger("startup.probe").getLevel());

		new CheckingLog4jConfigListener().contextInitialized(new ServletContextEvent(log4jContext("false")));
		assertEquals(Level.ERROR, Logger.getLogger("startup.probe").getLevel());
	}

	@Test
	public void contextAttributesComeFromTheVersionBeanAndSupportInformation() {
		// the root context as the example's applicationContext.xml has it, with inline properties for the topdir
		MockServletContext servletContext = new MockServletContext();
		GenericWebApplicationContext ctx = new GenericWebApplicationContext(servletContext);
		// Adds the annotation post-processors, as an annotation-config element would.
		AnnotationConfigUtils.registerAnnotationConfigProcessors(ctx);
		Properties props = new Properties();
		props.setProperty("supportInformation.technicalSupportEmail", "help@example.invalid");
		PropertyPlaceholderConfigurer placeholders = new PropertyPlaceholderConfigurer();
		placeholders.setProperties(props);
		// Unresolvable placeholders are left as they are, so only the support e-mail property has
		// to be supplied.
		placeholders.setIgnoreUnresolvablePlaceholders(true);
		ctx.addBeanFactoryPostProcessor(placeholders);
		ctx.registerBeanDefinition("version", BeanDefinitionBuilder.genericBeanDefinition(VersionFromMaven.Bean.class)
				.addPropertyValue("artifactId", "example").getBeanDefinition());
		ctx.registerBeanDefinition("supportInformation", new RootBeanDefinition(SupportInformation.class));
		ctx.refresh();
		// The listener finds the root context under this attribute, so it is set before the
		// listener runs.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx);

		new CommonContextStartupListener().contextInitialized(new ServletContextEvent(servletContext));
		// MGH_VERSION comes from the version bean, and MGH_PATH is "static/", the artifact id and
		// the version joined by slashes.
		assertEquals("1.0-SNAPSHOT", servletContext.getAttribute("MGH_VERSION"));
		assertEquals("static/example/1.0-SNAPSHOT", servletContext.getAttribute("MGH_PATH"));
		assertEquals("help@example.invalid",
				((SupportInformation) servletContext.getAttribute("MGH_SUPPORT")).getTechnicalSupportEmail());
	}

	@Test
	public void userPutInTheSessionSetsUserId() {
		UserContainerSessionListener listener = new UserContainerSessionListener();
		MockHttpSession session = new MockHttpSession();
		// A UserContainer under any other key is ignored.
		listener.attributeAdded(new HttpSessionBindingEvent(session, "cart", WebTestSupport.user(7, "bob")));
		assertNull(InvocationContext.getLocalContext().getUserId());

		listener.attributeAdded(new HttpSessionBindingEvent(session, WebTestSupport.USER_KEY, WebTestSupport.user(42, "alice")));
		// Under the user key the id goes into the InvocationContext as a Long and into the MDC as
		// a string.
		assertEquals(Long.valueOf(42), InvocationContext.getLocalContext().getUserId());
		assertEquals("42", MDC.get("USER_ID"));
	}
}
