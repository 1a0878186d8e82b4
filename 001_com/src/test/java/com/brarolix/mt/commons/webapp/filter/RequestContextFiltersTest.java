/*
 * Pushes mock requests through the real request filters in front of a servlet that logs one line,
 * and checks that line in the captured log4j output. setUp attaches a LogCapture to the root
 * logger and tearDown detaches it and resets the jamon logger, so log text and levels do not leak
 * between tests. The filters are expected to fill the USER_ID, CLIENT_IP and REQUEST_ID MDC keys
 * of the capture pattern.
 */
package com.brarolix.mt.commons.webapp.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarolix.mt.commons.vo.InvocationContext;
import com.brarolix.mt.commons.webapp.WebTestSupport;
import com.brarolix.mt.commons.webapp.WebTestSupport.LogCapture;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.jamonapi.MonitorFactory;

/**
 * The example's /* filters in web.xml order (clientIP, invocationContext, flashGateway, jamon)
 * in front of a page that logs one line.
 */
public class RequestContextFiltersTest {
	private LogCapture log;

	@SuppressWarnings("serial")
	private final HttpServlet page = new HttpServlet() {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			// Logs at INFO under the logger name page, which %c{1} shows as the category.
			LogFactory.getLog("page").info("rendering " + req.getServletPath());
		}
	};

	@Before
	public void setUp() {
		log = new LogCapture();
		// INFO on the root lets the page line through; the jamon logger inherits it until a test
		// sets its own level.
		Logger.getRootLogger().setLevel(Level.INFO);
	}

	@After
	public void tearDown() {
		log.stop();
		// A null level makes the jamon logger inherit from the root again.
		Logger.getLogger("jamon").setLevel(null);
	}

	private MockHttpServletRequest request(String servletPath, MockHttpSession session) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", servletPath);
		req.setServletPath(servletPath);
		req.setRemoteAddr("127.0.0.1");
		req.setSession(session);
		return req;
	}

	private void run(MockHttpServletRequest req) throws Exception {
		// New filters for every run, each initialised with an empty config, so no filter keeps
		// state from an earlier request.
		Filter[] filters = { new ClientIPFilter(), new InvocationContextFilter(), new FlashGatewayFilter(), new JamonFilter() };
		for (Filter f : filters) {
			f.init(new MockFilterConfig());
		}
		// MockFilterChain calls the filters in array order, then the servlet.
		new MockFilterChain(page, filters).doFilter(req, new MockHttpServletResponse());
	}

	@Test
	public void logLineCarriesUserClientAndRequestId() throws Exception {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(WebTestSupport.USER_KEY, WebTestSupport.user(42, "alice"));
		MockHttpServletRequest req = request("/secure/home.jsp", session);
		req.addHeader("X-Forwarded-For", "203.0.113.7");
		run(req);
		// The generated request id begins with the servlet path and the user id joined by "|"; the
		// rest of it is not checked.
		assertTrue(log.toString(), log.toString().contains(
				"INFO [USER_ID=42 CLIENT_IP=203.0.113.7 REQUEST_ID=/secure/home.jsp|42|"));
		assertTrue(log.toString().contains("] page - rendering /secure/home.jsp"));

		// a proxy's X-Atlas-* headers (FlashGatewayFilter) win over the generated request id; no user, no USER_ID
		req = request("/version", null);
		req.addHeader("X-Atlas-REQUEST_ID", "proxy-7");
		run(req);
		assertTrue(log.toString(), log.toString().contains(
				"INFO [USER_ID= CLIENT_IP=127.0.0.1 REQUEST_ID=proxy-7] page - rendering /version"));

		// nothing of the request is left on the thread
		Map<?, ?> mdc = MDC.getContext();
		// MDC.getContext may return null when nothing was ever put on this thread, so both null
		// and empty pass.
		assertTrue(String.valueOf(mdc), mdc == null || mdc.isEmpty());
		assertTrue(InvocationContext.getLocalContext().isEmpty());
	}

	@Test
	public void jamonLoggerAtTraceSwitchesMonitoringOn() throws Exception {
		run(request("/jamon-off", null));
		// With the jamon logger below TRACE no monitor is created for the path and nothing about
		// JAMon is logged.
		assertFalse(MonitorFactory.exists("[] /jamon-off", "ms."));
		assertFalse(log.toString().contains("JAMon"));

		// the "jamon" logger alone switches monitoring on and writes the statistics
		Logger.getLogger("jamon").setLevel(Level.TRACE);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(WebTestSupport.USER_KEY, WebTestSupport.user(42, "alice"));
		run(request("/jamon-on", session));
		assertTrue(log.toString(), log.toString().contains(
				"TRACE [USER_ID=42 CLIENT_IP=127.0.0.1 REQUEST_ID=/jamon-on|42|"));
		assertTrue(log.toString().contains("jamon - JAMon performance statistics for request [[] /jamon-on]"));
		// Exactly one hit for the one monitored request.
		assertEquals(1.0, MonitorFactory.getMonitor("[] /jamon-on", "ms.").getHits(), 0.0);
		assertTrue(MonitorFactory.exists("__ALL__", "ms."));
	}
}
