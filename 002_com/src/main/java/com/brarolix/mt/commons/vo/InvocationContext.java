package com.brarolix.mt.commons.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.springframework.util.Assert;

/**
 * Place-holder for relevant state information that must be propagated across API entry points via threads or
 * remote invocation. <b>This is NOT used</b> for anything related to Auth/ACLs, but in a pure analytics/logging
 * role.
 * 
 * This is a Map of Serializable values; simple values can be copied into the log4j MDC for debugging output.
 * 
 */
public class InvocationContext extends HashMap<String, Serializable> {
	private static final long serialVersionUID = 1L;

	
	//-----------------------------------------------------------------------------------------------------//
	// Context Keys
	//-----------------------------------------------------------------------------------------------------//
	
	public static final String APPLICATION = "APPLICATION";
	public static final String REQUEST_ID  = "REQUEST_ID";
	public static final String CLIENT_IP   = "CLIENT_IP";
	public static final String USER_ID     = "USER_ID";


	
	//-----------------------------------------------------------------------------------------------------//
	// Other Keys
	//-----------------------------------------------------------------------------------------------------//
	
	/**
	 * Path of the action serving the current request.
	 */
	public static final String ACTION_PATH = "ACTION_PATH";
	
	/**
	 * Indicates whether the current request is returning values that may have come from the cache; null/non-existent value means unknown!
	 */
	public static final String CACHED_FLAG = "CACHED_FLAG";
	
	
	/**
	 * Holds the context of the current thread.
	 */
	private static ThreadLocal<InvocationContext> invocationContext = new ThreadLocal<InvocationContext>();
	
	/**
	 * A context is created and bound on first use per thread, so this never returns null. After
	 * clearLocalContext() the next call creates a fresh, empty one.
	 */
	public static InvocationContext getLocalContext() {
		InvocationContext ctx = invocationContext.get();
		if (ctx == null) {
			invocationContext.set(ctx = new InvocationContext());
		}
		
		return ctx;
	}
	
	/**
	 * ctx must be non-null. It is bound as is, so changes through either reference are shared.
	 */
	public static void setLocalContext(InvocationContext ctx) {
		Assert.notNull(ctx);
		
		invocationContext.set(ctx);
	}

	public static void clearLocalContext() {
		invocationContext.remove();
	}
	
	/**
	 * This clears every MDC entry of the current thread, not only keys copied from this context.
	 */
	public static void clearMDC() {
		Map context = MDC.getContext();
		if (context != null) {
			context.clear();
		}
	}
	
	private static final Log LOG = LogFactory.getLog(InvocationContext.class);
	
	/**
	 * Non-simple values are skipped. MDC entries already present for keys not copied stay as they
	 * were.
	 */
	public void putInMDC() {
		for (String key : keySet()) {
			putInMDC(key);
		}
	}
	
	public void putInMDC(String key) {
		// Only simple values are copied, since they are output as text by log4j
		Object val = get(key);
		if (val instanceof String || val instanceof Number || val instanceof Boolean) {
			MDC.put(key, val.toString());
		}
	}
	
	/**
	 * The key needs text and the value must be non-null, so entries are dropped only via remove().
	 * A USER_ID given as "42" is stored as 42L. An unparsable one is logged, nothing is stored,
	 * and the previous value is returned.
	 */
	public Serializable put(String key, Serializable val) {
		Assert.hasText(key);
		Assert.notNull(val);
		
		// Values of the well-known keys are converted to their expected types
		if (key.equals(USER_ID) && !(val instanceof Long)) {
			try {
				val = Long.parseLong(val.toString());
			} catch (NumberFormatException e) {
				LOG.error("Attempt to store non-numeric userID: " + val, e);
				return get(key);
			}
		}
		
		// These keys are always stored as String, so the casts in their getters hold.
		if (key.equals(CLIENT_IP) || key.equals(APPLICATION) || key.equals(REQUEST_ID) || key.equals(ACTION_PATH)) {
			val = val.toString();
		}
		
		return super.put(key, val);
	}
	
	public String getApplicationName() {
		return (String)get(APPLICATION);
	}
	
	public void setApplicationName(String appl) {
		put(APPLICATION, appl);
	}
	
	public Long getUserId() {
		return (Long)get(USER_ID);
	}
	
	/**
	 * A null userId fails the non-null check in put(), as a null does in every setter here.
	 */
	public void setUserId(Long userId) {
		put(USER_ID, userId);
	}
	
	public String getClientIP() {
		return (String)get(CLIENT_IP);
	}
	
	public void setClientIP(String ip) {
		put(CLIENT_IP, ip);
	}

	public String getRequestId() {
		return (String)get(REQUEST_ID);
	}
	
	public void setRequestId(String requestId) {
		put(REQUEST_ID, requestId);
	}
	
	public String getActionPath() {
		return (String)get(ACTION_PATH);
	}
	
	public void setActionPath(String actionPath) {
		put(ACTION_PATH, actionPath);
	}
	
	/**
	 * SEE NOTES ON CACHED_FLAG!
	 * 
	 * @return Boolean - <b>null</b> means 'unknown'
	 */
	public Boolean getCachedFlag() {
		return (Boolean)get(CACHED_FLAG);
	}
	
	/**
	 * put() rejects null, so clearCachedFlag() is the way back to "unknown".
	 */
	public void setCachedFlag(Boolean cachedFlag) {
		put(CACHED_FLAG, cachedFlag);
	}
	
	public void clearCachedFlag() {
		remove(CACHED_FLAG);
	}
}
