/*
 * Drives SpringAwareBshServlet through its service method with mock requests that share one
 * session, checking what a posted script can reach and what the servlet leaves in that session.
 * Every request is built by the post helper, so all tests use the same path and parameter names.
 */
package bsh.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarolix.mt.commons.webapp.WebTestSupport;
import com.brarolix.mt.commons.webapp.util.HealthCheck;

import bsh.Interpreter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * Scripts posted to the console (/console/bsh in the example) see the root context's beans by name, and
 * one session keeps its interpreter.
 */
public class SpringAwareBshServletTest {

	/**
	 * The script goes in bsh.script and the client mode in bsh.client, and param is a free value
	 * the script reads back through bsh.httpServletRequest; consecutive calls share the given
	 * session.
	 */
	private static MockHttpServletResponse post(SpringAwareBshServlet servlet, MockHttpSession session, String script,
			String param) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/console/bsh");
		req.setSession(session);
		req.addParameter("bsh.script", script);
		req.addParameter("bsh.client", "Remote");
		req.addParameter("param", param);
		MockHttpServletResponse res = new MockHttpServletResponse();
		servlet.service(req, res);
		return res;
	}

	@Test
	public void scriptsSeeBeansAndTheSessionKeepsTheInterpreter() throws Exception {
		MockServletContext servletContext = new MockServletContext();
		// Registering the root context in this servlet context is what lets scripts reach the
		// healthCheck bean by name.
		StaticWebApplicationContext ctx = WebTestSupport.rootContext(servletContext);
		SpringAwareBshServlet servlet = new SpringAwareBshServlet();
		servlet.init(new MockServletConfig(servletContext, "bsh"));
		MockHttpSession session = new MockHttpSession();

		// The script changes the bean's state, defines a variable and prints; the bean assertion
		// shows the call reached the context's own singleton.
		MockHttpServletResponse res = post(servlet, session,
				"healthCheck.setOffline(true); kept = 7; print(\"first \" + bsh.httpServletRequest.getParameter(\"param\"));", "a");
		assertEquals("first a", res.getContentAsString().trim());
		assertTrue(ctx.getBean(HealthCheck.class).isOffline());

		// the second request of the session finds "kept", prints to its own response and sees its own request
		res = post(servlet, session, "print(\"second \" + kept); bsh.httpServletRequest.getParameter(\"param\")", "b");
		assertEquals("second 7", res.getContentAsString().trim());
		// The value of the script's last expression comes back in the Bsh-Return header, here the
		// second request's param.
		assertEquals("b", res.getHeader("Bsh-Return"));
	}

	@Test
	public void anInterpreterWhoseInitFailsIsNotKept() throws Exception {
		// Only /WEB-INF/init.bsh is served, with a script calling a bean that does not exist, so
		// the interpreter's start-up script fails.
		MockServletContext servletContext = new MockServletContext() {
			@Override
			public InputStream getResourceAsStream(String path) {
				return "/WEB-INF/init.bsh".equals(path) ? new ByteArrayInputStream("noSuchBean.run();".getBytes()) : null;
			}
		};
		SpringAwareBshServlet servlet = new SpringAwareBshServlet();
		servlet.init(new MockServletConfig(servletContext, "bsh"));
		MockHttpSession session = new MockHttpSession();

		post(servlet, session, "print(1);", "a");
		// No interpreter is left in the session under its class name after the failed start-up.
		assertNull(session.getAttribute(Interpreter.class.getName()));
	}
}
