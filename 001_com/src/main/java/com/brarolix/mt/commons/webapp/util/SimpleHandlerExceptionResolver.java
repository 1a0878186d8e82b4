/*
 * Resolves every handler exception by logging it at warn level and rendering a bare plain-text 500
 * response rather than an error page.
 */
package com.brarolix.mt.commons.webapp.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * The most simple implementation of an exception resolver possible
 * 
 */
public class SimpleHandlerExceptionResolver implements HandlerExceptionResolver {

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.HandlerExceptionResolver#resolveException(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.Exception)
	 */
	public ModelAndView resolveException(final HttpServletRequest request,
			final HttpServletResponse response, Object handler, final Exception ex) {

		// Logs under the handler's class, or under this resolver's class when no handler is known.
		Log logger = LogFactory.getLog((handler != null ? handler : this).getClass());
		logger.warn("Request processing failed", ex);

		// The inline view ignores the model and sets status 500 before writing the body, since
		// status must be set before the response is committed. flushBuffer then commits it.
		return new ModelAndView(new View() {
			public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.getWriter().println("Processing failed.");
				response.flushBuffer();
			}

			public String getContentType() {
				return "text/plain";
			}
		});
	}

}
