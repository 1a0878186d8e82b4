/*
 * Makes every request pass a login check. doFilter puts the client address into the log4j MDC and
 * reads the user object under userSessionAttr from the existing session. Requests without a user
 * are sent to loginURL, unless they already target it. isLoginRequest compares the request path,
 * with and without the context path, against loginURL minus its query string. loginURL is
 * registered as a required property in the constructor, so filter initialization fails without it.
 */
package com.brarolix.mt.commons.webapp.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

/**
 * A ServletFilter which checks each page for the existence of a user object in the session under a
 * configurable name.  If that user object is nonexistant, and we are not already on the login page, then the
 * page is redirected to the login page.
 */
public class AuthenticateFilter extends GenericFilterBean {
	private final Log LOG = LogFactory.getLog(this.getClass());
	
	public static final String CLIENT_IP = "CLIENT_IP";
	public static final String USER_ID = "USER_ID";
	public static final String CLIENT_IP_HEADER = "X-Forwarded-For";
	
	public static enum TransferMethod { FORWARD, REDIRECT }

	private String userSessionAttr = "user";
	public void setUserSessionAttr(String userSessionAttr) {
		this.userSessionAttr = userSessionAttr;
		Assert.hasText(userSessionAttr);
	}
	
	private String userIdProp = "id";
	public void setUserIdProp(String userIdProp) {
		this.userIdProp = userIdProp;
		Assert.hasText(userIdProp);
	}
	
	private String loginURL;
	public void setLoginURL(String loginURL) {
		this.loginURL = loginURL;
		Assert.hasText(loginURL);
		// Example: "login.jsp" becomes "/login.jsp"; hasText above guarantees charAt(0) exists.
		if(loginURL.charAt(0) != '/') {
			LOG.warn("loginURL without '/', prepending.");
			this.loginURL = "/" + loginURL;
		}
		
	}
	
	private TransferMethod transferMethod = TransferMethod.REDIRECT;
	public void setTransferMethod(TransferMethod transferMethod) {
		this.transferMethod = transferMethod;
	}
	
	public AuthenticateFilter() {
        super();
        addRequiredProperty("loginURL");
	}
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
	    HttpServletRequest req = (HttpServletRequest)request;
	    
		try {
		    MDC.put(CLIENT_IP, CommonAuthFilter.getClientIP(req));
	
		    Object user = null;
		    // Passing false means anonymous requests don't create a session just to be checked.
		    HttpSession session = req.getSession(false);
		    if(session != null) {
		    	user = req.getSession(false).getAttribute(userSessionAttr);
		    }
			if(user == null) {
				LOG.debug("No user object in session, directing to loginURL");
				// we're not logged in, so we should be trying to go to the login page!
				if (!isLoginRequest(req)) {
					if(transferMethod == TransferMethod.FORWARD) {
						req.getRequestDispatcher(loginURL).forward(request, response);
					} else {
						((HttpServletResponse)response).sendRedirect(loginURL);
					}
					// Returning here keeps the chain from running after the response has been
					// forwarded or redirected.
					return;
				} else {
					LOG.debug("It's a loginURL, so letting it flow through");
				}
			}
			chain.doFilter(request, response);
		} finally {
			// Because the MDC is per thread, both keys are removed even when downstream code
			// throws, so they don't appear in logs of later work on this thread.
			MDC.remove(CLIENT_IP);
			MDC.remove(USER_ID);
		}
	}

	private boolean isLoginRequest(HttpServletRequest req) {
		String loginPath = loginURL;
		// Example: "/login.do?next=home" is compared as "/login.do".
		int query = loginPath.indexOf('?');
		if (query != -1) {
			loginPath = loginPath.substring(0, query);
		}
		String path = req.getServletPath();
		if (req.getPathInfo() != null) {
			path += req.getPathInfo();
		}
		String contextPath = req.getContextPath() == null ? "" : req.getContextPath();
		// Checking both forms lets loginURL be written with or without the context path. Example:
		// context "/app" plus servlet path "/login.do" matches a loginURL of either "/login.do" or
		// "/app/login.do".
		return matchesLoginPath(path, loginPath) || matchesLoginPath(contextPath + path, loginPath);
	}

	private static boolean matchesLoginPath(String path, String loginPath) {
		// Requires an exact match or a following slash, so "/login" matches "/login" and
		// "/login/step2" but not "/loginpage".
		return path.equals(loginPath) || path.startsWith(loginPath.endsWith("/") ? loginPath : loginPath + "/");
	}
}
