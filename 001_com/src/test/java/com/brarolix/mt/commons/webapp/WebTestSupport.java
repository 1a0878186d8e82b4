package com.brarolix.mt.commons.webapp;

import com.brarolix.mt.commons.util.UserContainer;
import com.brarolix.mt.commons.webapp.util.HealthCheck;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * Test helpers: a UserContainer like the example's, and log4j output captured with the example's pattern.
 */
public class WebTestSupport {
	public static final String USER_KEY = UserContainerAccessorBase.DEFAULT_USER_KEY;

	public static UserContainer user(final long id, final String name) {
		return new UserContainer() {
			public long getUserId() {
				return id;
			}

			public String getUserName() {
				return name;
			}

			public List<String> getRolesNames() {
				return Arrays.asList("USER");
			}
		};
	}

	/** A root web application context holding a "healthCheck" bean, registered in the servlet context. */
	public static StaticWebApplicationContext rootContext(MockServletContext servletContext) {
		StaticWebApplicationContext ctx = new StaticWebApplicationContext();
		ctx.setServletContext(servletContext);
		ctx.registerSingleton("healthCheck", HealthCheck.class);
		ctx.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx);
		return ctx;
	}

	/** Root-logger output, as log4j.xml of the example formats it, until {@link #stop()}. */
	public static class LogCapture {
		private final StringWriter out = new StringWriter();
		private final WriterAppender appender = new WriterAppender(new PatternLayout(
				"%p [USER_ID=%X{USER_ID} CLIENT_IP=%X{CLIENT_IP} REQUEST_ID=%X{REQUEST_ID}] %c{1} - %m%n"), out);

		public LogCapture() {
			Logger.getRootLogger().addAppender(appender);
		}

		public void stop() {
			Logger.getRootLogger().removeAppender(appender);
		}

		@Override
		public String toString() {
			return out.toString();
		}
	}
}
