package com.brarolix.mt.commons.webapp.util;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

/**
 * Spring MVC SimpleMappingExceptionResolver so that exceptions within the context of an ajax call do not return a full
 * .jsp exception page to the client. Returns a JSON response that needs to be handled by 1-EXCEPTION-CONFIRM javascript
 * plugin.
 */
public class AjaxAwareExceptionResolver extends SimpleMappingExceptionResolver {

	private static final Log LOG = LogFactory.getLog(AjaxAwareExceptionResolver.class);

	private Map<String, LogLevel> exceptionLogLevels;

	private static enum LogLevel {
		TRACE, DEBUG, INFO, WARN, ERROR, FATAL
	}

	/**
	 * Provide a mapping between exception class names and <code>LogLevel</code>s to enable logging any given exception
	 * type at the specified level. The logging for any exception encountered will be triggered at the level of the
	 * mapped class closest to the exception's own class in its class hierarchy.
	 * If no matching mapping is found, the default log level of <code>ERROR</code> will be used.
	 * 
	 * @param exceptionLogLevels
	 *            Map of exception class names to LogLevels
	 */
	public void setExceptionLogLevels(Map<String, LogLevel> exceptionLogLevels) {
		this.exceptionLogLevels = exceptionLogLevels;
	}

	/**
	 * Returns the log level mapped to the class closest to the specified exception's class in its class hierarchy, or
	 * <code>ERROR</code> if none matches.
	 * 
	 * @param ex
	 *            - The exception to find a log level for.
	 * @return <code>logLevel</code> - the log level.
	 */
    protected LogLevel findMatchingLogLevel(Exception ex) {

		LogLevel logLevel = LogLevel.ERROR;

		if (null != exceptionLogLevels) {

			int deepest = Integer.MAX_VALUE;

			for (Map.Entry<String, LogLevel> exceptionLogLevel : exceptionLogLevels.entrySet()) {
				int depth = getDepth(exceptionLogLevel.getKey(), ex);
				if (depth >= 0 && depth < deepest) {
					deepest = depth;
					logLevel = exceptionLogLevel.getValue();
				}
			}
		}
		return logLevel;
	}

	/**
	 * Overridden SimpleMappingExceptionResolver method handle ajax requests. If a request is an ajax request, returns a
	 * jsonResponseView with a jsonObject model attribute that contains a systemError element which will be handled by
	 * 1-EXCEPTION-CONFIRM javascript plugin.
	 * 
	 * @param viewName
	 *            - the view to be returned
	 * @param ex
	 *            - the caught exception
	 * @param request
	 * @return <code>ModelAndView</code> - the model attr that contains the handled error messages
	 */
	@Override
	protected ModelAndView getModelAndView(String viewName, Exception ex, HttpServletRequest request) {
		if ("XMLHttpRequest".equals(request.getHeader("x-requested-with"))) {
			return new ModelAndView("jsonResponseView", "jsonObject", Collections.singletonMap("systemError", viewName));
		}
		return super.getModelAndView(viewName, ex, request);
	}

	protected void logException(Exception ex, HttpServletRequest request) {

		LogLevel logLevel = findMatchingLogLevel(ex);

		switch (logLevel) {

		case FATAL:
			LOG.fatal(buildLogMessage(ex, request), ex);
			break;

		case ERROR:
			LOG.error(buildLogMessage(ex, request), ex);
			break;

		case WARN:
			LOG.warn(buildLogMessage(ex, request), ex);
			break;

		case INFO:
			LOG.info(buildLogMessage(ex, request), ex);
			break;

		case DEBUG:
			LOG.debug(buildLogMessage(ex, request), ex);
			break;

		case TRACE:
			LOG.trace(buildLogMessage(ex, request), ex);
			break;

		default:
			// Won't happen.
		}
	}
}
