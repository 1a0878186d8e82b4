/*
 * Holds per-call caching settings: an optional timeout in seconds and an optional application
 * name. The setters turn 0 and "" into null, so unset has one form. With no application set,
 * matches accepts any application, and getTimeoutMillis falls back to the caller's default.
 */
package com.brarolix.mt.commons.cache;

import com.brarolix.mt.commons.vo.BaseVO;

public class CachingParams extends BaseVO {
	private static final long serialVersionUID = 1L;
	private Long timeoutSecs;
	private String application;

	public CachingParams() {
	}

	public CachingParams(Long timeoutSecs, String application) {
		setTimeoutSecs(timeoutSecs);
		setApplication(application);
	}

	public Long getTimeoutSecs() {
		return timeoutSecs;
	}

	public void setTimeoutSecs(Long timeoutSecs) {
		if (timeoutSecs != null && timeoutSecs == 0) {
			timeoutSecs = null;
		}
		this.timeoutSecs = timeoutSecs;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		if ("".equals(application)) {
			application = null;
		}
		this.application = application;
	}

	public boolean matches(String effectiveApplication) {
		return (application == null || application.equals(effectiveApplication));
	}

	/**
	 * Example: with timeoutSecs null and a default of 30, the result is 30000 ms; a negative value
	 * gives TIMEOUT_REALLY_LONG.
	 */
	public long getTimeoutMillis(long defaultTimeoutSecs) {
		return AbstractExpiringCache.convertSecsToMillis(timeoutSecs != null ? timeoutSecs : defaultTimeoutSecs);
	}
}
