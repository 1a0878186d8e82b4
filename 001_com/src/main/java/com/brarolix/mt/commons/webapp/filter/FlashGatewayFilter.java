package com.brarolix.mt.commons.webapp.filter;

import com.brarolix.mt.commons.vo.InvocationContext;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Assumes that Flex apps set some custom HTTP headers w/app-related per-request state that
 * this Filter picks up and places into InvocationContext.
 */
public class FlashGatewayFilter implements Filter {
	private final Log LOG = LogFactory.getLog(getClass());
	private Map<String, String> keys = new HashMap<String, String>();
	
	public void init(FilterConfig fc) {
		keys.putAll(CustomHeaders.KEYS); // the standard X-Atlas- keys
		keys.putAll(getExtraKeys()); // any additional local keys
	}
	
	public void destroy() {}
	
	/**
	 * All filters which extend this will want to supply the additional state passed (in
	 * HTTP Headers) which FlashGatewayFilter does not supply out of the box.
	 */
	protected Map<String, String> getExtraKeys() {
		return Collections.emptyMap();
	}
	
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		final HttpServletRequest httpReq = (HttpServletRequest) req;
		final Set<String> usedKeys = CustomHeaders.extractHeadersAndSetInvocationContext(httpReq, keys);
		
		if(InvocationContext.getLocalContext().getClientIP() == null) {
			// Flash client didn't supply it, so we'd better do that for 'em
			InvocationContext.getLocalContext().setClientIP(CommonAuthFilter.getClientIP(httpReq));
		}
		
		InvocationContext.getLocalContext().putInMDC();
		
		try {
			chain.doFilter(req, res);
		} catch (SocketTimeoutException e) {
			LOG.warn("Flash client timed out", e);
		} finally {
			CustomHeaders.clearMDC(usedKeys); // clean the param values out of the MDC
			InvocationContext.clearLocalContext();
		}
	}
}
