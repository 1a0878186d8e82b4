package com.brarolix.mt.commons.spring;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.ServletContext;

import org.springframework.core.style.ToStringCreator;
import org.springframework.jmx.export.naming.MetadataNamingStrategy;
import org.springframework.jmx.support.ObjectNameManager;
import org.springframework.web.context.ServletContextAware;

/**
 * Custom implementation of the MetadataNamingStrategy. This naming strategy
 * embeds the servlet context into the JMX name.
 * 
 */
public class ServletContextAwareMetadataNamingStrategy extends MetadataNamingStrategy implements ServletContextAware {

	protected String servletContextName;

	public ObjectName getObjectName(final Object managedBean, final String beanKey) throws MalformedObjectNameException {
		ObjectName objectName = super.getObjectName(managedBean, beanKey);
		String canonicalName = objectName.getCanonicalName();
		canonicalName += ",servletContext=" + ObjectName.quote(this.servletContextName) + ",bean=" + ObjectName.quote(beanKey);
		return ObjectNameManager.getInstance(canonicalName);
	}

	public void setServletContext(final ServletContext servletContext) {
		this.servletContextName = servletContext.getServletContextName();
	}

	public String toString() {
		return new ToStringCreator(this).append("servletContextName", this.servletContextName).toString();
	}

}
