package com.brarolix.mt.commons.webapp.util;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;

import org.apache.log4j.BasicConfigurator;
import org.springframework.util.SystemPropertyUtils;
import org.springframework.web.util.Log4jConfigListener;

/**
 * Extends Spring's {@link Log4jConfigListener} to check for a {@code log4jDryRun} context-param. If set to 'true', this 
 * listener will not do anything. This is intended to be used in local dev mode so the application can run out-of-the-box 
 * without having to provide any log configuration.
 * <p>
 * When {@code log4jDryRun} is false (or not present), will delegate to <code>Log4jConfigListener</code> to initialize log4j. 
 * However, {@link BasicConfigurator} will be invoked to insure that there is at least one Appender to contain exceptions 
 * if the configuration fails. Also, will resolve placeholders in `log4jConfigLocation' to allow MBI projects to easily 
 * switch between 'real' and 'default' configs. 
 * <li>
 *   <ol>
 *   {@code log4jConfigLocation=${configLocation?:classpath:log4j.default.xml}}
 *   {@code configLocation=classpath:log4j.dev.xml} 
 *   </ol>
 * </li>
 * <p>
 */
public class CheckingLog4jConfigListener extends Log4jConfigListener {

	private boolean dryRun;
	
	/* (non-Javadoc)
	 * @see org.springframework.web.util.Log4jConfigListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		
		dryRun = Boolean.parseBoolean(event.getServletContext().getInitParameter("log4jDryRun"));
		
		if(dryRun) {
			// do nothing
			return;
		}
		
		ServletContext sc = event.getServletContext();
		
		String location = sc.getInitParameter("log4jConfigLocation");
		
		if(location == null) {
			// do nothing
			return;
		}
		
		System.out.println("Initial value of log4jConfigLocation : " + location);
				 
		// initialize with BasicConfigurator so if/when our attempt to configure 
		// with log4j config is resolved, exceptions will have somewhere to go
		BasicConfigurator.configure();
		
		// resolve placeholders but only if we can 
		// crude - could get caught in infinite loop
		while(location.contains("${")) {
			String oldLocation = location;
			location = SystemPropertyUtils.resolvePlaceholders(location.replace("?:", ":"));
			if(location.equals(oldLocation)) {
				break;
			}
		}
				
		System.out.println("Value of log4jConfigLocation with placeholders resolved : " + location);
	
		super.contextInitialized(new ServletContextEvent(new ServletContextDecorator(sc, Collections.singletonMap("log4jConfigLocation", location))));
	}	
	
	/* (non-Javadoc)
	 * @see org.springframework.web.util.Log4jConfigListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		if(!dryRun) {
			super.contextDestroyed(event);
		}
	}
	
	
	/**
	 * Decorator that delegates everything to the wrapped <code>ServletContext</code> instance except
	 * the calls to <code>getInitParameter(String)</code> for any key that is found in the decorator's
	 * override mappings.
	 *
	 */
	private static class ServletContextDecorator implements ServletContext {
		
		private ServletContext sc;
		private Map<String, String> overrideMap;
		
		/**
		 * @param sc
		 * @param overrideMap
		 */
		private ServletContextDecorator(ServletContext sc, Map<String, String> overrideMap) {
			this.sc = sc;
			this.overrideMap = overrideMap != null ? overrideMap : Collections.<String, String> emptyMap();
		}
		
		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#setAttribute(java.lang.String, java.lang.Object)
		 */
		public void setAttribute(String name, Object object) {
			sc.setAttribute(name, object);
			
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#removeAttribute(java.lang.String)
		 */
		public void removeAttribute(String name) {
			sc.removeAttribute(name);			
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#log(java.lang.String, java.lang.Throwable)
		 */
		public void log(String message, Throwable throwable) {
			sc.log(message, throwable);
			
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#log(java.lang.Exception, java.lang.String)
		 */
		public void log(Exception exception, String msg) {
			sc.log(exception, msg);			
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#log(java.lang.String)
		 */
		public void log(String msg) {
			sc.log(msg);			
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getServlets()
		 */
		public Enumeration getServlets() {
			return sc.getServlets();
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getServletNames()
		 */
		public Enumeration getServletNames() {
			return sc.getServletNames();
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getServletContextName()
		 */
		public String getServletContextName() {
			return sc.getServletContextName();
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getServlet(java.lang.String)
		 */
		public Servlet getServlet(String name) throws ServletException {
			return sc.getServlet(name);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getServerInfo()
		 */
		public String getServerInfo() {
			return sc.getServerInfo();
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getResourcePaths(java.lang.String)
		 */
		public Set getResourcePaths(String path) {
			return sc.getResourcePaths(path);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getResourceAsStream(java.lang.String)
		 */
		public InputStream getResourceAsStream(String path) {
			return sc.getResourceAsStream(path);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getResource(java.lang.String)
		 */
		public URL getResource(String path) throws MalformedURLException {
			return sc.getResource(path);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getRequestDispatcher(java.lang.String)
		 */
		public RequestDispatcher getRequestDispatcher(String path) {
			return sc.getRequestDispatcher(path);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getRealPath(java.lang.String)
		 */
		public String getRealPath(String path) {
			return sc.getRealPath(path);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getNamedDispatcher(java.lang.String)
		 */
		public RequestDispatcher getNamedDispatcher(String name) {
			return sc.getNamedDispatcher(name);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getMinorVersion()
		 */
		public int getMinorVersion() {
			return sc.getMinorVersion();
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getMimeType(java.lang.String)
		 */
		public String getMimeType(String file) {
			return sc.getMimeType(file);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getMajorVersion()
		 */
		public int getMajorVersion() {
			return sc.getMajorVersion();
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getInitParameterNames()
		 */
		public Enumeration getInitParameterNames() {
			return sc.getInitParameterNames();
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getInitParameter(java.lang.String)
		 */
		public String getInitParameter(String name) {
			return overrideMap.containsKey(name) ? overrideMap.get(name) : sc.getInitParameter(name);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getContext(java.lang.String)
		 */
		public ServletContext getContext(String uripath) {
			return sc.getContext(uripath);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getAttributeNames()
		 */
		public Enumeration getAttributeNames() {
			return sc.getAttributeNames();
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getAttribute(java.lang.String)
		 */
		public Object getAttribute(String name) {
			return sc.getAttribute(name);
		}

		/* (non-Javadoc)
		 * @see javax.servlet.ServletContext#getContextPath()
		 */
		@Override
		public String getContextPath() {
			return sc.getContextPath();
		}

	}
	
}
