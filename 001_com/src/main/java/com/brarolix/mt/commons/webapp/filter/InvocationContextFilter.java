package com.brarolix.mt.commons.webapp.filter;

import com.brarolix.mt.commons.vo.InvocationContext;
import com.brarolix.mt.commons.webapp.UserContainerAccessorBase;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InvocationContextFilter extends UserContainerAccessorBase implements Filter {
	private final Log LOG = LogFactory.getLog(this.getClass());

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpSession session = req.getSession(false);

		final InvocationContext ctx = InvocationContext.getLocalContext();
		try {
			ctx.setClientIP(CommonAuthFilter.getClientIP(req));
			ctx.setActionPath(req.getServletPath());
			long userId = -1;
			if (session != null) {
				userId = getUserId(session);
				if(userId != -1) {
					ctx.setUserId(userId);
				}
				processAdditionalSessionState(session, ctx);
			}
			String requestId = generateRequestId(req, userId);
			if (LOG.isDebugEnabled())
				LOG.debug("Starting request " + requestId);
			ctx.setRequestId(requestId);
			ctx.putInMDC();

			chain.doFilter(request, response);
		} finally { // make sure the MDC is cleaned up after the request
			InvocationContext.clearLocalContext();
			InvocationContext.clearMDC();
		}
	}
	
	/**
	 * Used if you need to store more data than just the user ID in session (subclasses should override).
	 * @param session
	 * @param ctx
	 */
	protected void processAdditionalSessionState(HttpSession session, InvocationContext ctx) { 
	}
	
	/**
	 * Override to supply your own logic to generate a unique ID for each request. A request ID is uniquely generated
	 * for each request, and is set into the {@link InvocationContext} object.
	 * @param req the HTTP request
	 * @param userId the current user ID
	 * @return the generated request ID (never <code>null</code>)
	 */
	protected String generateRequestId(HttpServletRequest req, long userId) {
		return req.getRequestURI() + '|' + userId + '|' + System.nanoTime();
	}
	
	public void init(FilterConfig config) {
		String userKeyOverride = config.getInitParameter("USER_KEY");
		if(!StringUtils.isBlank(userKeyOverride))
			setUserKey(userKeyOverride);
	}
	
	public void destroy() {}
}
