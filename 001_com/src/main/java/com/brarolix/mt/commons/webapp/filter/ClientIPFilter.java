/*
 * Puts the client address into the log4j MDC under CLIENT_IP while the rest of the chain runs. The
 * address comes from X-Forwarded-For, or from the remote address when that header is blank. The
 * entry is removed in a finally block so it never outlives the request on this thread.
 */
package com.brarolix.mt.commons.webapp.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.MDC;

public class ClientIPFilter implements Filter {
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        MDC.put(AuthenticateFilter.CLIENT_IP, CommonAuthFilter.getClientIP((HttpServletRequest) req));
        try {
            fc.doFilter(req, res);
        } finally {
            MDC.remove(AuthenticateFilter.CLIENT_IP);
        }
    }

    public void init(FilterConfig config) throws ServletException {
    }

    public void destroy() {
    }
}
