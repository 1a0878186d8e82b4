/*
 * Adapts JamonFilterBase to the servlet Filter contract. init runs initFilter, and doFilter hands
 * the request, response and chain to doFilterInternal. performAction expects the chain back as its
 * extra argument so it can continue the request.
 */
package com.brarolix.mt.commons.webapp.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * This is the Jamon filter that actually gets put in a servlet container.
 */
public class JamonFilter extends JamonFilterBase implements Filter {
	public void init(FilterConfig filterConfig) {
		initFilter();
	}
	public void destroy() {}
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		doFilterInternal(req, res, chain);
	}
	@Override
	protected Object performAction(ServletRequest req, ServletResponse res, Object extraArgs) throws IOException, ServletException {
		((FilterChain) extraArgs).doFilter(req, res);
		return null; // we ignore this...
	}
}
