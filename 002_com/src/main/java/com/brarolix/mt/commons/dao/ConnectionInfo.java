package com.brarolix.mt.commons.dao;

/**
 * The OUT values of TRACE.GET_CONNECTION_INFO. Only the instance and the session identify a
 * connection: two infos that name the same ones render the same string, whatever the first value.
 */
public class ConnectionInfo {
	public final String instanceId;
	public final String sid;

	public ConnectionInfo(String first, String instanceId, String sid) {
		this.instanceId = instanceId;
		this.sid = sid;
	}

	@Override
	public String toString() {
		return "instanceId=" + instanceId + ", sid=" + sid;
	}
}
