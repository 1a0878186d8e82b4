/*
 * Holds, per call, the calling user's id, the client IP address and a request id, set once in the
 * constructor and read only through getters.
 */
package com.brarolix.mt.commons.service;

import com.brarolix.mt.commons.vo.BaseVO;

public class CallInfo extends BaseVO {
	private static final long serialVersionUID = 1L;

	private long userID;
	private String clientIP;
	private String requestID;

	public CallInfo(long userID, String clientIP, String requestID) {
		super();
		this.userID = userID;
		this.clientIP = clientIP;
		this.requestID = requestID;
	}

	public String getClientIP() {
		return clientIP;
	}

	public String getRequestID() {
		return requestID;
	}

	public long getUserID() {
		return userID;
	}
}
