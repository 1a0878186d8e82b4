package com.brarolix.mt.commons.webapp.filter;

import com.brarolix.mt.commons.util.UserContainer;
import com.brarolix.mt.commons.vo.InvocationContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.Assert;

/**
 * A generic site-wide filter that ensures that each page has a user object in
 * session, with the given <code>userAttrKey</code> name.  If the user doesn't
 * exist, the filter will go to the login URL.
 * <p>
 * This filter is also the place where an {@link InvocationContext}, which encompasses
 * request-specific state should be placed, if requested (via {@link #setInitializeInvocationContext(boolean)}.
 * This context is then placed in a {@link ThreadLocal} from which all other downstream code
 * can access data such as request ID, client IP, and user ID.  This context is also placed in the
 * log4j MDC.
 */
public class CommonAuthFilter implements Filter, InitializingBean {
    private final Log LOG = LogFactory.getLog(this.getClass());

    /** Header which has the client address (and any other forwarder addresses). */
    public static final String CLIENT_IP_HEADER = "X-Forwarded-For";

    /** When set, requests pass straight through without the user check. */
    private boolean disabled = false;

    private String userAttrKey, loginAction;
    private boolean redirect;
    private boolean initializeInvocationContext = true;

    @Required
    public void setUserAttrKey(String key) {
        Assert.hasText(key, "User attribute key must not be empty");
        this.userAttrKey = key;
    }

    @Required
    public void setLoginAction(String loginAction) {
        Assert.hasText(loginAction, "Login action must not be empty");
        this.loginAction = loginAction;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    public void setInitializeInvocationContext(boolean initializeInvocationContext) {
		this.initializeInvocationContext = initializeInvocationContext;
	}

	public void afterPropertiesSet() throws Exception {
        try {
            // if it doesn't throw, that means the loginAction string is indeed a URL, so we should redirect
            new URL(loginAction);
            redirect = true;
        } catch (MalformedURLException e) {
        } // not a URL, so we'll forward
    }


    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!disabled) {
            reallyDoFilter(request, response, chain);
        } else {
            chain.doFilter(request, response);
            LOG.debug("Running in debug mode, filter forwarding id disabled.");
        }
    }

    private void reallyDoFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // make sure things aren't horribly screwed up
        Assert.notNull(userAttrKey, "User attribute key property must be set.");
        Assert.notNull(loginAction, "Login action property must be set.");

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        HttpSession session = req.getSession(false);
        InvocationContext ctx = initializeInvocationContext ? InvocationContext.getLocalContext() : null;
        try {
        	if(initializeInvocationContext) {
	            ctx.setClientIP(getClientIP(req));
	            ctx.setActionPath(req.getServletPath());
            }
            Object user = session != null ? session.getAttribute(userAttrKey) : null;
            if (user == null) {  // uninitialized, or perhaps just the login page
                if(LOG.isDebugEnabled())
                    LOG.debug("User object does not exist (session expired?) redirecting to login " +
                            "(" + req.getRequestURI() + ")");
                if (redirect)
                    res.sendRedirect(loginAction);
                else
                    req.getRequestDispatcher(loginAction).forward(req, res);
                return;
            }
            if(initializeInvocationContext) {
	            UserContainer uc = (UserContainer) user;
	            ctx.setUserId(uc.getUserId()); // thread-locally
	            ctx.setRequestId(generateRequestId(req, uc));
	            ctx.putInMDC();
            }
            // this is where we really do our thing
            chain.doFilter(request, response);
        } finally { // make sure the MDC is cleaned up after the request
        	if(initializeInvocationContext) {
	            InvocationContext.clearLocalContext();
	            InvocationContext.clearMDC();
            }
        }
    }

    public void init(FilterConfig config){}
    public void destroy() {}
    
    public static String getClientIP(HttpServletRequest request) throws ServletException {
        // proxies put the client address in the "X-Forwarded-For" header
        String result = request.getHeader(CLIENT_IP_HEADER);
        return StringUtils.isBlank(result) ? request.getRemoteAddr() : result;
    }

    public static String generateRequestId(HttpServletRequest req, UserContainer user) {
        return req.getRequestURI() + '|' + user.getUserId() + '|' + System.nanoTime();
    }

    public boolean isDisabled() {
	    return disabled;
    }
    public void setDisabled(boolean disabled) {
	    this.disabled = disabled;
    }
}
