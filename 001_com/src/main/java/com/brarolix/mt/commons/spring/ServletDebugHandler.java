package com.brarolix.mt.commons.spring;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * ServletDebugHandler can be added as an interceptor in an applicationContext
 * to print out debugging information from a request.
 * 
 */
public class ServletDebugHandler implements HandlerInterceptor {

	private final Log LOG = LogFactory.getLog(getClass());
	public ServletDebugHandler() {
		super();
	}
	
	@Override
	public boolean preHandle(final HttpServletRequest req, final HttpServletResponse res, @SuppressWarnings("unused") final Object handler) {
		if (LOG.isDebugEnabled()) {
			
			final StringBuffer sb = new StringBuffer(1000);
			
			sb.append("From ").append(req.getRemoteAddr()).append(' ').append(req.getMethod()).append(' ').append(req.getRequestURL()).append("\n\t").append(
			        "Context Path:\t\t").append(req.getContextPath()).append("\n\t").append("Request URI:\t\t").append(req.getRequestURI()).append("\n\t")
			        .append("Servlet Path:\t\t").append(req.getServletPath()).append("\n\t").append("javax.servlet.include.servlet_path:\t")
			        .append(req.getAttribute("javax.servlet.include.servlet_path")).append('\n');
			
			final Enumeration en = req.getHeaderNames();
			while (en.hasMoreElements()) {
				final String headerName = (String) en.nextElement();
				sb.append(headerName).append(": ").append(req.getHeader(headerName)).append('\n');
			}
			
			LOG.debug(sb);
		}
		return true;
	}
	
	@Override
	public void postHandle(@SuppressWarnings("unused") final HttpServletRequest req,
	                       @SuppressWarnings("unused") final HttpServletResponse res,
	                       @SuppressWarnings("unused") final Object handler,
	                       @SuppressWarnings("unused") final ModelAndView modelAndView) {
		
	}
	
	@Override
	public void afterCompletion(@SuppressWarnings("unused") final HttpServletRequest req,
	                           @SuppressWarnings("unused") final HttpServletResponse res,
	                           @SuppressWarnings("unused") final Object handler,
	                           @SuppressWarnings("unused") final Exception e) {
		
	}
}
