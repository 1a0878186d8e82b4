package com.brarolix.mt.rri;

import java.io.IOException;
import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.naming.SelfNaming;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.util.Assert;

/**
 * 1) Builds the service URL from a base URL and an endpoint for easier configuration
 * 2) Sets Application :another context value
 * 3) Shares one pooled HTTP client among all proxies
 * 4) Manages the Proxy via JMX for remote management (tunables to set pooling parameters, read the Service URL)
 * 5) Validate the Service-URL (optionally)
 */
@ManagedResource(objectName = "mgh.rri:name=RemoteProxy")
public class RRHttpInvokerProxyFactory extends HttpInvokerProxyFactoryBean implements InitializingBean, BeanNameAware, SelfNaming, BeanFactoryAware {

    private static final HttpClient httpClient;

    private final Log LOG = LogFactory.getLog(getClass());

    private String baseURL;
    private String endPoint;

    /**
     * Allow BaseURL -> EndPoint URLs -> The SetServiceURL
     * @return The base URL
     */
    @ManagedAttribute
    public String getBaseURL() {
        return baseURL;
    }

    /**
     * Sets the base URL, and then sets the "Service URL" as well
     * @param baseURL The base URL; a trailing slash is removed
     */
    @ManagedAttribute
    public void setBaseURL(String baseURL) {
        checkUrl(baseURL);
        this.baseURL = baseURL;
        if (baseURL.endsWith("/")) {
            this.baseURL = baseURL.substring(0, baseURL.length() - 1);
        }
        setServiceUrl();
    }

    /**
     * Allow BaseURL -> EndPoint URLs -> The SetServiceURL
     * @return The endpoint
     */
    @ManagedAttribute
    public String getEndPoint() {
        return endPoint;
    }

    /**
     * Sets the endpoint, and attempts to 'Set the Service URL' as well if we have a base url...
     * @param endPoint The endpoint path; a leading slash is added if missing
     */
    @ManagedAttribute
    public void setEndPoint(String endPoint) {
        checkUrl(endPoint);
        this.endPoint = endPoint;
        if (!endPoint.startsWith("/")) {
            this.endPoint = "/" + endPoint;
        }
        setServiceUrl();
    }

    /**
     * Exposes the service URL via JMX.
     *
     * @return The service URL as understood by the super class
     */
    @Override
    @ManagedAttribute
    public String getServiceUrl() {
        return super.getServiceUrl();
    }

    /**
     * Tries to reconstruct the service URL by using the baseURL/endPoint paradigm
     */
    private void setServiceUrl() {
        if (baseURL != null && endPoint != null) {
            LOG.debug("Setting service URL");
            setServiceUrl(baseURL + endPoint);
        } else {
            LOG.debug("Not setting service URL yet");
        }
    }

    @Override
    public void setServiceUrl(String serviceUrl) {
        checkUrl(serviceUrl);
        super.setServiceUrl(serviceUrl);
    }

    public RRHttpInvokerProxyFactory() {
        setHttpInvokerRequestExecutor(new CustomCommonsHttpInvokerRequestExecutor(httpClient));
    }

    public HttpClient getHttpClient() {
        return ((CommonsHttpInvokerRequestExecutor) getHttpInvokerRequestExecutor()).getHttpClient();
    }

    @ManagedAttribute
    public int getMaxTotalConnections() {
        return getHttpClient().getHttpConnectionManager().getParams().getMaxTotalConnections();
    }

    @ManagedAttribute
    public void setMaxTotalConnections(int maxTotal) {
        getHttpClient().getHttpConnectionManager().getParams().setMaxTotalConnections(maxTotal);
    }

    @ManagedAttribute
    public int getMaxConnectionsPerHost() {
        return getHttpClient().getHttpConnectionManager().getParams().getDefaultMaxConnectionsPerHost();
    }

    @ManagedAttribute
    public void setMaxConnectionsPerHost(int maxPerHost) {
        getHttpClient().getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(maxPerHost);
    }

    public void setMaxConnections(int max) {
        setMaxTotalConnections(max);
        setMaxConnectionsPerHost(max);
    }

    public void setApplication(String application) {
        ((CustomCommonsHttpInvokerRequestExecutor) getHttpInvokerRequestExecutor()).setApplication(application);
    }

    @ManagedAttribute
    public String getApplication() {
        return ((CustomCommonsHttpInvokerRequestExecutor) getHttpInvokerRequestExecutor()).getApplication();
    }

    @ManagedAttribute
    public boolean getLocalTargetFirst() {
        return RRSocketFactory.localTargetFirst;
    }

    @ManagedAttribute
    public void setLocalTargetFirst(boolean localTargetFirst) {
        RRSocketFactory.localTargetFirst = localTargetFirst;
    }

    static {
        //We will use the round-robin socket factory...
        RRSocketFactory.register();
        //Create the central client to use as well for all proxies...
        httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
    }

    private String beanName = "<not yet set>";

    public void setBeanName(String name) {
        this.beanName = name;
    }

    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        LOG.info("Setting service URL to " + getServiceUrl() + " for bean " + beanName + " within application " + getApplication());
        //Ensure it is OK...
        if (Boolean.getBoolean("validate.serviceUrl")) {
            LOG.debug("Validating serviceUrl " + getServiceUrl());
            HttpMethod head = new HeadMethod(getServiceUrl());
            try {
                int status = getHttpClient().executeMethod(head);
                if (status == HttpStatus.SC_NOT_FOUND) {
                    throw new HttpException("Got 'Not Found' / 404 ...");
                }
            } catch (IOException e) {
                throw new IllegalStateException("Failed to validate " + getServiceUrl(), e);
            } finally {
                head.releaseConnection();
            }
        }
    }

    private void checkUrl(String url) {
        Assert.hasText(url);
        Assert.isTrue(!url.contains("${"), "There appears to be an unresolved property here: " + url);
    }

    private static final String JMX_EXPORTER_AUTO_BEAN_NAME = "jmxExporterAuto";

    public ObjectName getObjectName() throws MalformedObjectNameException {
        Hashtable<String, String> properties = new Hashtable<String, String>(3, 1.0f);
        properties.put("name", "RemoteProxy");
        if (getApplication() != null) {
            properties.put("application", getApplication());
        }
        properties.put("service", getServiceInterface().getSimpleName());
        return ObjectName.getInstance("mgh.rri", properties);
    }

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        if (beanFactory.containsBean(JMX_EXPORTER_AUTO_BEAN_NAME)) {
            LOG.debug("Trying to force JMX Auto-Exporter to load");
            // Ensure that we are exported....
            beanFactory.getBean(JMX_EXPORTER_AUTO_BEAN_NAME);
        } else {
            LOG.debug("Apparently there is no JMX Auto-Exporter bean here");
        }
    }
}
