/*
 * Exercises static web helpers directly against Spring mocks: setting, reading and clearing the
 * SSO session cookie, building request URLs and spotting Ajax requests, the ServiceLoader lookup
 * of the MessAdmin user-name provider, and the JMX object name built by the servlet-context-aware
 * naming strategy. Each test builds its own mocks, so the tests share no state.
 */
package com.brarolix.mt.commons.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import clime.messadmin.providers.spi.UserNameProvider;

import com.brarolix.mt.commons.spring.ServletContextAwareMetadataNamingStrategy;
import com.brarolix.mt.commons.webapp.util.HealthCheck;
import com.brarolix.mt.commons.webapp.util.RequestUtils;
import com.brarolix.mt.commons.webapp.util.SSOTokenHandler;

import java.util.Collections;
import java.util.ServiceLoader;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.export.annotation.AnnotationJmxAttributeSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * SSO cookie and request helpers as login.jsp and secure/home.jsp use them, the MessAdmin user
 * column and JMX names from the servlet context, as the example's applicationContext.xml exports.
 */
public class WebHelpersTest {

	@Test
	public void ssoCookieAndRequestUrls() throws Exception {
		// login: the cookie carries the session id without a container suffix (Tomcat's "-" outside WebLogic/JBoss)
		MockHttpServletResponse res = new MockHttpServletResponse();
		// The session id is given as the mock session's id; the expected cookie value is the part
		// before the dash.
		SSOTokenHandler.setSSOCookie(new MockHttpSession(null, "4C0FFEE-jvm1"), res);
		Cookie cookie = res.getCookie("JSESSIONID");
		assertEquals("4C0FFEE", cookie.getValue());
		assertEquals("/", cookie.getPath());
		// A max age of -1 makes it a browser-session cookie that is not persisted.
		assertEquals(-1, cookie.getMaxAge());

		// the page: the id is read from the cookie once, then from the request
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/shop/secure/home.jsp");
		req.setCookies(cookie);
		assertEquals("4C0FFEE", SSOTokenHandler.getSSOSessionID(req));
		// After the swap the old id still comes back, so the second call does not look at the
		// cookie again.
		req.setCookies(new Cookie("JSESSIONID", "other"));
		assertEquals("4C0FFEE", SSOTokenHandler.getSSOSessionID(req));

		req.setServerName("www.example.invalid");
		req.setServerPort(8181);
		req.setContextPath("/shop");
		req.setServletPath("/secure/home.jsp");
		req.setQueryString("x=1");
		// Port 8181 is not a default port, so it stays in the URL, and the query string follows
		// after a question mark.
		assertEquals("http://www.example.invalid:8181/shop/secure/home.jsp?x=1", RequestUtils.getFullRequestUrl(req));
		// With the secure flag the scheme becomes https while the port and context path stay; the
		// query string is left out.
		assertEquals("https://www.example.invalid:8181/shop/secure/home.jsp",
				RequestUtils.buildContextUrl(req, "/secure/home.jsp", true));
		assertTrue(RequestUtils.matches(req, "/secure/**"));
		assertFalse(RequestUtils.isAjaxRequest(req));
		req.addHeader("X-Requested-With", "XMLHttpRequest");
		assertTrue(RequestUtils.isAjaxRequest(req));
		// On port 80 over http the port is dropped from the built URL.
		req.setServerPort(80);
		assertEquals("http://www.example.invalid/shop/x", RequestUtils.buildContextUrl(req, "/x", false));

		// logout
		res = new MockHttpServletResponse();
		SSOTokenHandler.clearSSOCookie(res);
		// A max age of 0 tells the browser to delete the cookie.
		assertEquals(0, res.getCookie("JSESSIONID").getMaxAge());
	}

	@Test
	public void messAdminFindsTheProviderAndShowsTheUser() {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(WebTestSupport.USER_KEY, WebTestSupport.user(42, "alice"));
		// ServiceLoader yields providers in class-path order; the test relies on
		// MTUserNameProvider being the first one found.
		UserNameProvider provider = ServiceLoader.load(UserNameProvider.class).iterator().next();
		assertEquals(MTUserNameProvider.class, provider.getClass());
		// A UserContainer is shown as id, name and role list joined by " | ", the roles in list
		// brackets.
		assertEquals("42 | alice | [USER]", provider.guessUserFromSession(session));

		// a user object that is no UserContainer is shown as it is
		session = new MockHttpSession();
		session.setAttribute("user", "carol");
		assertEquals("carol", provider.guessUserFromSession(session));
	}

	@Test
	public void jmxNameCarriesTheServletContext() throws Exception {
		MockServletContext servletContext = new MockServletContext();
		servletContext.setServletContextName("MT commons example");
		// A new MBeanServer keeps this registration apart from the platform server and from other
		// tests.
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		StaticWebApplicationContext ctx = new StaticWebApplicationContext();
		ctx.setServletContext(servletContext);
		ctx.registerSingleton("healthCheck", HealthCheck.class);
		// The expected name below shows what this strategy adds: the servlet context name and the
		// beans-map key as quoted properties.
		ctx.registerSingleton("namingStrategy", ServletContextAwareMetadataNamingStrategy.class,
				new MutablePropertyValues().add("attributeSource", new AnnotationJmxAttributeSource()));
		ctx.registerSingleton("mbeanExporter", MBeanExporter.class, new MutablePropertyValues()
				.add("server", server)
				.add("namingStrategy", new RuntimeBeanReference("namingStrategy"))
				.add("beans", Collections.singletonMap("mt.example:name=healthCheck", "healthCheck")));
		// Refreshing creates the exporter, which registers the healthCheck bean under the key
		// given in its beans map.
		ctx.refresh();

		ObjectName name = new ObjectName(
				"mt.example:name=healthCheck,servletContext=\"MT commons example\",bean=\"mt.example:name=healthCheck\"");
		assertTrue(server.isRegistered(name));
		// Setting Offline through JMX changes the same singleton the context holds.
		server.setAttribute(name, new Attribute("Offline", true));
		assertTrue(ctx.getBean(HealthCheck.class).isOffline());
		// Closing the context lets the exporter unregister its MBeans.
		ctx.close();
	}
}
