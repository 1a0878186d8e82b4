/*
 * Builds a single shared HttpClient once Spring has set its properties and hands it out through
 * getClient. When the default client's connection manager isn't thread-safe, it is replaced by a
 * ThreadSafeClientConnManager with optional pool limits.
 */
package com.brarolix.mt.commons.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class HttpClientPool implements InitializingBean {
	
	private HttpClient client;
	/**
	 * Values of zero or below, including this default of -1, leave the connection manager's own
	 * limit in place.
	 */
	private int maxConnectionsPerRoute = -1;
	private int maxConnections = -1;


	public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
		this.maxConnectionsPerRoute = maxConnectionsPerRoute;
	}

	
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}


	@Override
	public void afterPropertiesSet() throws Exception {
		HttpClient tmpClient = new DefaultHttpClient();
		ClientConnectionManager mgr = tmpClient.getConnectionManager();
		// The limits are applied only when the manager is replaced; if the default manager is
		// already a ThreadSafeClientConnManager, both setters have no effect.
		if (!(mgr instanceof ThreadSafeClientConnManager)) {
			HttpParams params = tmpClient.getParams();
			ThreadSafeClientConnManager connMgr =  new ThreadSafeClientConnManager(mgr.getSchemeRegistry());
			if (maxConnectionsPerRoute > 0) {
				connMgr.setDefaultMaxPerRoute(maxConnectionsPerRoute);
			}
			if (maxConnections > 0) {
				connMgr.setMaxTotal(maxConnections);
			}
			// Reuses the default client's parameters and scheme registry, so only the connection
			// management changes.
			tmpClient = new DefaultHttpClient(connMgr, params);
		}
		client = tmpClient;
	}
	
	
	/**
	 * Returns null until afterPropertiesSet has run.
	 */
	public HttpClient getClient() {
		return client;
	}
	
}
