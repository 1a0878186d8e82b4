package com.brarolix.mt.commons.webapp.util;

import java.io.IOException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.AntPathMatcher;

/**
 * Utility for common <code>HttpServletRequest</code>-related functionality.
 */
public class RequestUtils {
	
	private static final Pattern serverNamePattern = Pattern.compile("http(?:s?)://([^:/]*)(?::\\d*)?/.*");
	private static final Pattern serverPortPattern = Pattern.compile("(http(?:s?))://[^:/]*(:(\\d*))?/.*");
	
	private static final AntPathMatcher antPathMatcher = new AntPathMatcher();
	
	/**
	 * Parses and returns the host name from the specified request URL. 
	 * @param requestURL the request URL
	 * @return the host name
	 * @throws IllegalStateException for invalid request URL
	 */	
	public static String getServerName(CharSequence requestURL) {
		Matcher matcher = serverNamePattern.matcher(requestURL);
		if(!matcher.matches()) {
			throw new IllegalStateException("Invalid Request URL");
		}
		return matcher.group(1);
	}
	
	/**
	 * Parses and returns the port number from the specified request URL. 
	 * <p>
	 * If the port is explicitly indicated in the request URL, that value is returned. Otherwise, this method 
	 * defaults to 443 for secure (https) requests and 80 for non-secure (http) requests.
	 * @param requestURL the request URL
	 * @return the port
	 * @throws IllegalStateException for invalid request URL
	 */
	public static int getServerPort(CharSequence requestURL) {
		Matcher matcher = serverPortPattern.matcher(requestURL);
		if(!matcher.matches()) {
			throw new IllegalStateException("Invalid Request URL");
		}
		if(3 == matcher.groupCount() && null != matcher.group(3)) {
			return Integer.parseInt(matcher.group(3));
		}
		if("https".equals(matcher.group(1))) {
			return 443;
		}
		return 80;
	}
	
	/**
     * @param request the request
     * @return the full request URL, including the query string if present.
	 */
	public static String getFullRequestUrl(HttpServletRequest request) {		
		StringBuffer requestUrl = request.getRequestURL();
		String queryString = request.getQueryString();
		if(null != queryString) {
			requestUrl.append('?');
			requestUrl.append(queryString);
		}
		return requestUrl.toString();
	}

	/**
	 * Determines if the specified request the result of an AJAX call.
	 * @param request - the request to test
	 * @return <code>isAjax</code> <code>true</code> iff the request <code>x-requested-with</code>
     *         header value is present and equals "XMLHttpRequest", which is typically indicative
     *         of a request the result of an AJAX call.
	 */
	public static boolean isAjaxRequest(HttpServletRequest request) {
		return "XMLHttpRequest".equals(request.getHeader("x-requested-with"));
	}
	
	/**
	 * Determines if the specified Request Path matches <strong>any</strong> of the specified Ant Path patterns.
	 * 
	 * @param request the request.
	 * @param requestAntPaths the request paths that will determine if this request should be ignored
	 * @return matching <code>true</code> if the request path matches any of the specified Ant Path patterns
	 * @see org.springframework.util.AntPathMatcher
	 */
	public static boolean matches(HttpServletRequest request, Set<String> requestAntPaths) throws IOException, ServletException {
		String requestPath = null == request.getPathInfo() ? request.getServletPath() : request.getServletPath()+request.getPathInfo();
		if(null != requestAntPaths) {
			for(String path : requestAntPaths) {
				if(antPathMatcher.match(path, requestPath)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Determines if the specified Request Path matches <strong>any</strong> of the specified Ant Path patterns.
	 * 
	 * @param request the request.
	 * @param requestAntPaths the request paths that will determine if this request should be ignored
	 * @return matching <code>true</code> if the request path matches any of the specified Ant Path patterns
	 * @see org.springframework.util.AntPathMatcher
	 */
	public static boolean matches(HttpServletRequest request, String... requestAntPaths) throws IOException, ServletException {
		String requestPath = null == request.getPathInfo() ? request.getServletPath() : request.getServletPath()+request.getPathInfo();
		if(null != requestAntPaths) {
			for(String path : requestAntPaths) {
				if(antPathMatcher.match(path, requestPath)) {
					return true;
				}
			}
		}
		return false;
	}
    
    /**
     * Builds a fully-qualified URL from the specified request, this is useful where servers have backend
     * http connections but are ultimately accessed via https.
     * 
     * @param request - the request that contains the server and port information (will be included in response)
     * @param requestPath - the specific request URL you want to forward to, typically contains contextPath. 
     * @param secure - should the URL be http(s)
     * @return url - a fully qualified URL
     */
    public static String buildUrl(HttpServletRequest request, String requestPath, boolean secure) {
       return buildUrl(request, null, requestPath, secure);
    }
    
    
    /**
    * Builds a fully-qualified url from the specified application context, this is useful where servers have backend
    * http connections but are ultimately accessed via https.
    *
    * @param request - the request that contains the server and port information etc
    * @param requestPath - the specific request URL you want to forward to, not containing contextPath. 
    * @param secure - should the URL be http(s)
    * @return url - a fully qualified URL
    */
    public static String buildContextUrl(HttpServletRequest request, String requestPath, boolean secure) {
        return buildUrl(request, request.getContextPath(), requestPath, secure);
     }
    
    
    private static String buildUrl(HttpServletRequest request, String contextPath, String requestPath, boolean secure) {
        
        StringBuilder url = new StringBuilder();
        
        url.append(secure ? "https://" : "http://");
        url.append(getServerName(request.getRequestURL()));
        
        int serverPort = getServerPort(request.getRequestURL());
        
        if (80 != serverPort && 443 != serverPort) {
            url.append(':').append(request.getServerPort());
        }
        
        if(StringUtils.isNotEmpty(contextPath)) {
            url.append(contextPath);
        }
        
        url.append(requestPath);
        
        return url.toString(); 
        
    }
			
}
