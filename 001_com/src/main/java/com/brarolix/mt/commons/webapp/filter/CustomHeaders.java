package com.brarolix.mt.commons.webapp.filter;

import com.brarolix.mt.commons.vo.InvocationContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;

/**
 * Utility class for getting custom headers (or same-named request parameters) in a filter, and putting them
 * in the MDC OR the invocation context.
 * These are for propagating data from web server proxies.
 *
 */
public class CustomHeaders {
	public static final String APPLICATION = "APPLICATION";
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String CLIENT_IP = "CLIENT_IP";
	public static final String USER_ID = "USER_ID";
	public static final String ACTION_PATH = "ACTION_PATH";
    public static final String ASSET_URL_DOMAIN = "ASSET_URL_DOMAIN";
    
	/** Global map of custom <code>X-Atlas</code> HTTP headers which are used by the server for
	 * propagating state outside of the servlet container (for example, via web server proxies). */
	public final static Map<String, String> KEYS;
	static {
		Map<String, String> temp = new HashMap<String, String>(3, 1.0F);
		temp.put(USER_ID, "X-Atlas-USER_ID");
		temp.put(CLIENT_IP, "X-Atlas-CLIENT_IP");
		temp.put(REQUEST_ID, "X-Atlas-REQUEST_ID");
		temp.put(APPLICATION, "X-Atlas-APPLICATION");
		temp.put(ACTION_PATH, "X-Atlas-ACTION_PATH");
        temp.put(ASSET_URL_DOMAIN, "X-Atlas-CMR-AssetURLDomain");
		KEYS = Collections.unmodifiableMap(temp);
	}

	/**
	 * Gets the {@link #KEYS} headers from the given request and places them into {@link MDC},
	 * and then returns the set of keys that were placed into the MDC, so they can be cleared in
	 * a finally block with {@link #clearMDC(Set)}.
	 */
	public static Set<String> extractHeadersAndSetMDC(HttpServletRequest request) {
		return extractHeadersAndSetMDC(request, KEYS);
	}
	
	/**
	 * Gets the <code>keys</code> headers from the given request and places them into {@link MDC},
	 * and then returns the set of keys that were placed into the MDC, so they can be cleared in
	 * a finally block with {@link #clearMDC(Set)}.
	 */
	public static Set<String> extractHeadersAndSetMDC(HttpServletRequest request, Map<String, String> keys) {
		// MDC.getContext() is null until the thread's first MDC.put, so the values go in through MDC.put
		final Map<String, String> values = new HashMap<String, String>();
		final Set<String> usedKeys = extractHeadersAndSet(values, request, keys);
		for (Map.Entry<String, String> value : values.entrySet()) {
			MDC.put(value.getKey(), value.getValue());
		}
		return usedKeys;
	}
	
	/**
	 * Gets the <code>keys</code> headers from the given request and places them into the {@link InvocationContext} that's local
	 * to the current execution context, and then returns the set of keys that were placed into the map, so they can be cleared in
	 * a finally block with {@link #clearMDC(Set)}.
	 */
	public static Set<String> extractHeadersAndSetInvocationContext(HttpServletRequest request, Map<String, String> keys) {
		return extractHeadersAndSet(InvocationContext.getLocalContext(), request, keys);
	}
	
	/**
	 * Gets the {@link #KEYS} headers from the given request and places them into the {@link InvocationContext} that's local
	 * to the current execution context, and then returns the set of keys that were placed into the map, so they can be cleared in
	 * a finally block with {@link #clearMDC(Set)}.
	 */
	public static Set<String> extractHeadersAndSetInvocationContext(HttpServletRequest request) {
		return extractHeadersAndSetInvocationContext(request, KEYS);
	}
	
	private static Set<String> extractHeadersAndSet(@SuppressWarnings("rawtypes") Map map, HttpServletRequest request, Map<String, String> keys) {
		if(map == null) return Collections.EMPTY_SET;
		final Set<String> usedKeys = new HashSet<String>(3, 1.0F);
		String val;
		
		for(Map.Entry<String, String> key : keys.entrySet()) {
			// check both the header and GET params
			val = StringUtils.defaultString(request.getHeader(key.getValue()), request.getParameter(key.getValue()));
			if(!StringUtils.isBlank(val)) {
				map.put(key.getKey(), val);
				usedKeys.add(key.getKey());
			}
		}
		return usedKeys;
	}
	
	/**
	 * @see #extractHeadersAndSetMDC(HttpServletRequest) The return value from that method is passed in here
	 */
	public static void clearMDC(Set<String> usedKeys) {
		for(String key : usedKeys) {
			MDC.remove(key);
		}
	}
	
	private CustomHeaders(){} // doesn't need to be instantiated
}
