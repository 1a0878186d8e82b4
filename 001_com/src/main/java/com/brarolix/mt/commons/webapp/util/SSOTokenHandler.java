package com.brarolix.mt.commons.webapp.util;

import java.lang.reflect.Method;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Allows for centralized handling of both the creation of the SSO cookie and getting the cleansed session ID for each
 * of our supported application containers: JBoss, WebLogic and Tomcat. Caches the session ID as an attribute in
 * the request to protect the applications internal session from being corrupted. Call
 * {@link #getSSOSessionID(HttpServletRequest)} at the earliest possible point in your Filters/Interceptor/Controllers
 * to ensure the integrity of the request attribute.
 * <p>
 * This class should be the main point of contact for any portal java webapp. No call to 
 * {@link HttpServletRequest#getRequestedSessionId()}, {@link HttpSession#getId()}, {@link Cookie#Cookie(String, String)} 
 * or {@link HttpServletResponse#addCookie(Cookie)} should be made anywhere in your application except from this class. 
 */
public class SSOTokenHandler {
	
	private static final Log LOG = LogFactory.getLog(SSOTokenHandler.class);

	/* ************************** Cookie Handling Section ************************** */

	/** Containers that require a cleansed token use a delimiter in the session ID, but we only want the first half. */
	private static String SUFFIX_DELIMITER;
	
	/** SSO token needs a global cookie name, not attached to a webapp's context as the normal JSESSIONID cookie may be. */
	private static String SSO_TOKEN_COOKIE_NAME;

	private static final String SSO_TOKEN_REQUEST_ATTR = "mgh.sso.session.ID";

	/** Cookie.setHttpOnly, in containers from Servlet 3.0 on; null in older ones. */
	private static final Method SET_HTTP_ONLY = ClassUtils.getMethodIfAvailable(Cookie.class, "setHttpOnly", boolean.class);

	/**
	 * Set the delimiter and cookie name appropriately so JBoss and WebLogic will work. Otherwise assume Tomcat and
	 * use the "-" delimiter with the JSESSIONID cookie.
	 */
	static {
		ClassLoader cl = SSOTokenHandler.class.getClassLoader();
		if (ClassUtils.isPresent("weblogic.Server", cl)) {
			SUFFIX_DELIMITER = "!";
			SSO_TOKEN_COOKIE_NAME = "MGHSESSION";
		} else if (ClassUtils.isPresent("org.jboss.invocation.Invoker", cl)) {
			SUFFIX_DELIMITER = ".";
			SSO_TOKEN_COOKIE_NAME = "MGHSESSION";
		} else {
			SUFFIX_DELIMITER = "-";
			SSO_TOKEN_COOKIE_NAME = "JSESSIONID";
		}
	}

	/* ************************** Core Class Implementation ************************** */
	
	/**
	 * Private constructor to preclude instantiation, simply provides static utility methods.
	 */
	private SSOTokenHandler() {		
	}
	
	/**
	 * Returns the cleansed SSO session ID associated with the specified request. Only use the session ID returned by this
	 * method.
	 * <p>
	 * The first time this method is called, it searches the cookies included with the specified <code>HttpServletRequest</code>
	 * for a cookie with the proper SSO session token cookie name. Since the cookie may have changed since the Spring Security 
	 * filters ran, this is not sourced from {@link HttpServletRequest#getRequestedSessionId()}. If found, the corresponding 
	 * cookie value is stored in an attribute in the specified <code>HttpServletRequest</code> for reuse by later calls.
	 * 
	 * @param request - the request in which to search for the token (if not previously requested)
	 * @return sessionId - the session ID to return, initially pulled from the cookie matching the proper SSO session token
	 */
	public static String getSSOSessionID(HttpServletRequest request) {
		
		String cachedSessionId = (String)request.getAttribute(SSO_TOKEN_REQUEST_ATTR);
		
		if(null != cachedSessionId) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("Returning Cached SSO Session ID");
			}
			return cachedSessionId;
		}
		
		Cookie[] cookies = request.getCookies();
		
        if(null != cookies) {
		
			for(Cookie cookie : cookies) {
				if(SSO_TOKEN_COOKIE_NAME.equals(cookie.getName())) {
					String cookieSessionId = cookie.getValue();
					request.setAttribute(SSO_TOKEN_REQUEST_ATTR, cookieSessionId);
					if(LOG.isDebugEnabled()) {
						LOG.debug("Setting request attribute " + SSO_TOKEN_REQUEST_ATTR);
					}
					if(LOG.isDebugEnabled()) {
						LOG.debug("Returning SSO Session ID from Cookie");
					}				
					return cookieSessionId;
				}
			}
		}
		return null;
	}

	/**
	 * Sets an SSO Cookie for the specified {@link HttpSession} using the current's session Id.
	 * 
	 * @param session the session to be used
	 * @param response the response to add the cookie to
	 */
	public static void setSSOCookie(HttpSession session, HttpServletResponse response) {
		
		setSSOCookie(session, session.getId(), response);
	}

	/**
	 * Sets an SSO Cookie for the specified {@link HttpSession} and <code>ssoID</code>. The ID is cleaned of
	 * container-specific suffixes before it is stored in the cookie.
	 * 
	 * @param session - the session to be used
	 * @param ssoID - a non-null SSO ID
	 * @param response the response to add the cookie to
	 */
	public static void setSSOCookie(HttpSession session, String ssoID, HttpServletResponse response) {
		
		LOG.debug("setSSOCookie for session");
		
		// clean the ID to remove internal delimiters, if necessary
		ssoID = getCleanSessionId(ssoID);
		
		LOG.debug("SSO session ID cleaned");

		Cookie cookie = new Cookie(SSO_TOKEN_COOKIE_NAME, ssoID);
		
		cookie.setSecure(false);
		cookie.setPath("/"); // Set to the root so we can get to it from anywhere
		cookie.setMaxAge(-1); // Only keep it in memory - same as the session cookie
		if (SET_HTTP_ONLY != null) {
			ReflectionUtils.invokeMethod(SET_HTTP_ONLY, cookie, true); // No script reads the session token
		}

		response.addCookie(cookie);
		
	}

	/**
	 * Clears an SSO cookie for the specified request.
	 * 
	 * @param response the response to clear the cookie on
	 */
	public static void clearSSOCookie(HttpServletResponse response) {

		LOG.debug("clearSSOCookie for session");

		Cookie cookie = new Cookie(SSO_TOKEN_COOKIE_NAME, "");
		
		cookie.setSecure(false);
		cookie.setPath("/"); // Set to the root so we can get to it from anywhere
		cookie.setMaxAge(0); // 0 to flag it should be deleted

		response.addCookie(cookie);
		
	}
	
	/**
	 * Cleans the specified sessionID, where necessary, to strip ignorable elements.
	 * 
	 * @param sessionId - the session ID to clean
	 * @return the cleaned session ID
	 */
	public static String getCleanSessionId(String sessionId) {
				
		int pos = sessionId.indexOf(SUFFIX_DELIMITER);
		
		if(pos > -1) {
			sessionId = sessionId.substring(0, pos);
		}
		
		return sessionId;
	}
	
}
