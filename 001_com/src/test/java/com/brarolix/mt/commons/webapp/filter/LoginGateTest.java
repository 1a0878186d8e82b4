/*
 * Runs two authentication filters the way the example deploys them, handing each request to a Page
 * chain that records what got through. AuthenticateFilter is built and initialised straight from
 * init-params, while CommonAuthFilter beans live in a root context created before every test and
 * are reached through DelegatingFilterProxy by bean name. A null Page.request means the filter
 * answered by itself with a redirect or forward, and the mock response then shows the target.
 */
package com.brarolix.mt.commons.webapp.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarolix.mt.commons.vo.InvocationContext;
import com.brarolix.mt.commons.webapp.WebTestSupport;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.MDC;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * The example's login gates. AuthenticateFilter configured by init-params (/console/*), CommonAuthFilter as
 * a Spring bean behind DelegatingFilterProxy (/secure/*).
 */
public class LoginGateTest {
	/**
	 * Shared by the root context, the filter configs and the proxies, so a proxy finds the context
	 * registered in it.
	 */
	private final MockServletContext servletContext = new MockServletContext();

	/** What the page behind the gate saw; null when the gate stopped the request. */
	private static class Page implements FilterChain {
		ServletRequest request;
		Object userId, mdcUserId;

		public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
			request = req;
			// Read inside the chain because the test expects the thread's context to be empty
			// again once the filter returns.
			userId = InvocationContext.getLocalContext().getUserId();
			mdcUserId = MDC.get("USER_ID");
		}
	}

	@Before
	public void rootContext() {
		StaticWebApplicationContext ctx = new StaticWebApplicationContext();
		ctx.setServletContext(servletContext);
		// The two beans differ only in the login target: a context-relative path, which the tests
		// see forwarded to, and an absolute URL, which they see redirected to.
		ctx.registerSingleton("commonAuthFilter", CommonAuthFilter.class, new MutablePropertyValues()
				.add("userAttrKey", WebTestSupport.USER_KEY).add("loginAction", "/login.jsp"));
		ctx.registerSingleton("ssoAuthFilter", CommonAuthFilter.class, new MutablePropertyValues()
				.add("userAttrKey", WebTestSupport.USER_KEY).add("loginAction", "https://sso.example.invalid/login"));
		ctx.refresh();
		// DelegatingFilterProxy finds the root context through this servlet-context attribute.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx);
	}

	/**
	 * Without a transferMethod init-param the filter redirects; FORWARD makes it forward instead,
	 * as the first test shows.
	 */
	private Filter authenticateFilter(String transferMethod) throws ServletException {
		MockFilterConfig config = new MockFilterConfig(servletContext, "authenticate");
		config.addInitParameter("loginURL", "/login.jsp");
		config.addInitParameter("userSessionAttr", WebTestSupport.USER_KEY);
		if (transferMethod != null) {
			config.addInitParameter("transferMethod", transferMethod);
		}
		AuthenticateFilter filter = new AuthenticateFilter();
		filter.init(config);
		return filter;
	}

	/**
	 * No targetBeanName is set, so the proxy uses the filter name as the bean name.
	 */
	private Filter proxy(String filterName) throws ServletException {
		DelegatingFilterProxy proxy = new DelegatingFilterProxy();
		proxy.init(new MockFilterConfig(servletContext, filterName));
		return proxy;
	}

	private static MockHttpSession userSession() {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(WebTestSupport.USER_KEY, WebTestSupport.user(42, "alice"));
		return session;
	}

	/**
	 * The servlet path is set separately because the mock request does not derive it from the URI.
	 */
	private static Page request(Filter filter, String servletPath, MockHttpSession session, MockHttpServletResponse res)
			throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", servletPath);
		req.setServletPath(servletPath);
		req.setSession(session);
		Page page = new Page();
		filter.doFilter(req, res, page);
		return page;
	}

	@Test
	public void authenticateFilterRedirectsOrForwardsWithoutUser() throws Exception {
		Filter redirecting = authenticateFilter(null);
		MockHttpServletResponse res = new MockHttpServletResponse();
		// A null session counts as no user.
		assertNull(request(redirecting, "/console/bsh", null, res).request);
		assertEquals("/login.jsp", res.getRedirectedUrl());

		res = new MockHttpServletResponse();
		assertNull(request(authenticateFilter("FORWARD"), "/console/bsh", new MockHttpSession(), res).request);
		assertEquals("/login.jsp", res.getForwardedUrl());

		// the login page itself, and a logged-in user, pass the gate
		assertTrue(request(redirecting, "/login.jsp", null, new MockHttpServletResponse()).request != null);
		assertTrue(request(redirecting, "/console/bsh", userSession(), new MockHttpServletResponse()).request != null);
	}

	@Test
	public void commonAuthFilterForwardsWithoutUserAndSetsTheContextWithOne() throws Exception {
		Filter gate = proxy("commonAuthFilter");
		MockHttpServletResponse res = new MockHttpServletResponse();
		assertNull(request(gate, "/secure/home.jsp", null, res).request);
		assertEquals("/login.jsp", res.getForwardedUrl());

		// a session without the user is no better than none
		res = new MockHttpServletResponse();
		assertNull(request(gate, "/secure/home.jsp", new MockHttpSession(), res).request);
		assertEquals("/login.jsp", res.getForwardedUrl());

		res = new MockHttpServletResponse();
		Page page = request(gate, "/secure/home.jsp", userSession(), res);
		assertTrue(page.request != null);
		// The user id reaches the InvocationContext as a Long and the log4j MDC as its decimal
		// string.
		assertEquals(42L, page.userId);
		assertEquals("42", page.mdcUserId);
		assertNull(res.getForwardedUrl());
		// After the chain returns, both the InvocationContext and the MDC entry are empty, so
		// nothing carries over to the next request on this thread.
		assertTrue(InvocationContext.getLocalContext().isEmpty());
		assertNull(MDC.get("USER_ID"));
	}

	@Test
	public void commonAuthFilterRedirectsToAnAbsoluteLoginUrl() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		assertNull(request(proxy("ssoAuthFilter"), "/secure/home.jsp", null, res).request);
		assertEquals("https://sso.example.invalid/login", res.getRedirectedUrl());
		// The absolute login URL is redirected to rather than forwarded.
		assertNull(res.getForwardedUrl());
	}
}
