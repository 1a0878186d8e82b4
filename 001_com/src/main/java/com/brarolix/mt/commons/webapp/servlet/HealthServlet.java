/*
 * Answers GET health probes with the HealthCheck bean that init takes from the Spring web
 * application context. A status of 200 yields a plain-text UP message. Any other status is logged
 * with the checker's last result and sent as the error code unchanged, so 503 stays 503.
 */
package com.brarolix.mt.commons.webapp.servlet;

import com.brarolix.mt.commons.webapp.util.HealthCheck;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class HealthServlet extends HttpServlet {
	
	private HealthCheck checker;
	private Log LOG = LogFactory.getLog(getClass());

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
		int status = checker.checkHealth();
		if (status == HttpServletResponse.SC_OK) {
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.println("This application is UP");
			out.close();
		} else {
			LOG.warn("Checker result is "+ status +",\n" + checker.getLastResult());
			response.sendError(status);
		}

    }

	public void init() {
		ApplicationContext ctx = WebApplicationContextUtils
	            .getWebApplicationContext(getServletContext());
		// Looked up by type, so exactly one HealthCheck bean is expected in the context.
		checker = ctx.getBean(HealthCheck.class);
	}
	public String getServletInfo() {
        return "Health check";
    }
}
