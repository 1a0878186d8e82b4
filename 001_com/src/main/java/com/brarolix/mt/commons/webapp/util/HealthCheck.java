/*
 * Runs an on-demand health check, exposed over JMX as managed attributes and an operation, and
 * returns an HTTP status code. checkHealth first checks the offline flag, then the extraChecks
 * hook, then fetches each checklist URL through fetchURL. fetchURL appends a text report to a
 * shared StringBuilder, and that report ends up in lastResult. The highest response code seen
 * wins.
 */
package com.brarolix.mt.commons.webapp.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;

public class HealthCheck {

	private List<URL> checklist = new ArrayList<URL>();
	private String lastResult;
	private boolean offline;

	@ManagedAttribute(description = "List of URLs to check")
	public List<URL> getChecklist() {
		return checklist;
	}

	/**
	 * A null list is ignored, so checklist is never null and checkHealth can always iterate it.
	 */
	public void setChecklist(List<URL> checklist) {
		if (checklist != null) {
			this.checklist = checklist;
		}
	}

	@ManagedAttribute(description = "Result of most recent check")
	public String getLastResult() {
		return lastResult;
	}

	@ManagedAttribute(description = "Force the application off-line")
	public boolean isOffline() {
		return offline;
	}

	@ManagedAttribute(description = "Force the application off-line")
	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	@ManagedOperation(description = "Run a health check and return HTTP status code")
	public int checkHealth() {
		// Starts at 200 and rises to the highest code seen, so URLs answering 200 and 404 give
		// 404. An empty checklist gives 200 with an empty report.
		int retval = HttpURLConnection.HTTP_OK;
		if (offline) {
			lastResult = "Application is offline";
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		String msg = extraChecks();
		if (msg != null) {
			lastResult = msg;
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		StringBuilder sb = new StringBuilder();
		for (URL url : getChecklist()) {
			int rc = fetchURL(url, sb);
			if (rc > retval) {
				retval = rc;
			}
		}
		lastResult = sb.toString();
		return retval;
	}

	/**
	 * Subclass hook: return a message to fail the check with 500, or null to go on to the URL
	 * checks.
	 */
	protected String extraChecks() {
		return null;
	}

	private int fetchURL(URL url, StringBuilder sb) {
		sb.append("Checking ").append(url).append("\n");
		HttpURLConnection conn;
		int rcode;
		String rmsg;
		try {
			conn = (HttpURLConnection) url.openConnection();
			rcode = conn.getResponseCode();
			rmsg = conn.getResponseMessage();
		} catch (IOException ex) {
			sb.append("Connection threw: ").append(ex.getMessage()).append("\n");
			sb.append("----------------------------------------\n");
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
		sb.append("-- Response code is ").append(rcode).append(" ").append(rmsg).append("\n");
		try {
			// Only a 200 response has its body copied into the report, read in 2048-byte chunks
			// and decoded with the platform default charset.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Object o = conn.getContent();
				if (o instanceof InputStream) {
					InputStream is = (InputStream) o;
					byte[] b = new byte[2048];
					for (int ct = is.read(b); ct > -1; ct = is.read(b)) {
						sb.append(new String(b, 0, ct));
					}
				} else {
					sb.append("!!! Unexpected response object: ").append(o);
				}
			}
		} catch (IOException ioe) {
			sb.append("Exception while getting response: ").append(ioe.getMessage());
		} finally {
			conn.disconnect();
		}
		sb.append("\n----------------------------------------\n");
		return rcode;
	}

}
