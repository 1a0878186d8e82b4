/*
 * Runs HealthServlet against the HealthCheck bean of a root context, calling service directly and
 * reading status and message from the mock response and the bean. Before each test a local JDK
 * HttpServer is started to play a checked service that answers 503 to everything; it is stopped
 * after each test.
 */
package com.brarolix.mt.commons.webapp.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarolix.mt.commons.webapp.WebTestSupport;
import com.brarolix.mt.commons.webapp.util.HealthCheck;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * HealthServlet at /health with the root context's HealthCheck bean, as the example wires them.
 */
public class HealthServletTest {
	private HttpServer checked;
	private HealthCheck healthCheck;
	private HealthServlet servlet;

	@Before
	public void setUp() throws Exception {
		// a checked service that answers 503
		checked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		checked.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
			}
		});
		checked.start();

		MockServletContext servletContext = new MockServletContext();
		StaticWebApplicationContext ctx = WebTestSupport.rootContext(servletContext);
		healthCheck = ctx.getBean(HealthCheck.class);
		servlet = new HealthServlet();
		servlet.init(new MockServletConfig(servletContext, "health"));
	}

	@After
	public void tearDown() {
		// Stopping without delay frees the port before the next test.
		checked.stop(0);
	}

	private MockHttpServletResponse get() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		servlet.service(new MockHttpServletRequest("GET", "/health"), res);
		return res;
	}

	@Test
	public void upOfflineOrTheCheckedUrlsCode() throws Exception {
		MockHttpServletResponse res = get();
		assertEquals(200, res.getStatus());
		assertEquals("This application is UP", res.getContentAsString().trim());

		healthCheck.setOffline(true);
		// Offline gives 500 and stores its message as the last result.
		assertEquals(500, get().getStatus());
		assertEquals("Application is offline", healthCheck.getLastResult());
		// Reset so the checklist case below is judged on the URL alone.
		healthCheck.setOffline(false);

		URL down = new URL("http://127.0.0.1:" + checked.getAddress().getPort() + "/status");
		healthCheck.setChecklist(Arrays.asList(down));
		// The checked URL's 503 becomes the servlet's own status.
		assertEquals(503, get().getStatus());
		assertTrue(healthCheck.getLastResult(), healthCheck.getLastResult().contains("-- Response code is 503"));
	}

	@Test
	public void unreachableCheckedUrlIsAServerError() throws Exception {
		// Binding and then closing a socket leaves a port with nothing listening; the failed
		// connection there is reported as 500.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		healthCheck.setChecklist(Arrays.asList(new URL("http://127.0.0.1:" + closedPort + "/")));
		assertEquals(500, get().getStatus());
		assertTrue(healthCheck.getLastResult(), healthCheck.getLastResult().contains("Connection threw"));
	}
}
