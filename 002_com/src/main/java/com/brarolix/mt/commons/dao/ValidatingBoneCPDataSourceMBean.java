package com.brarolix.mt.commons.dao;

/**
 * The interface definition for configurable parameters of ValidatingBoneCPDataSource
 */
public interface ValidatingBoneCPDataSourceMBean {

	void setInvokeClearSession(boolean invokeClearSession);

	/**
	 * Each call updates the time returned by getLastFlushRequestTimestamp.
	 */
	void flushPool();

	boolean isSkipChecking();

	void setSkipChecking(boolean skipChecking);

	/**
	 * @return the time when flushPool was called last time as a timestamp string
	 */
	String getLastFlushRequestTimestamp();

	/**
	 * @return flag indicating if the DataSource will call clearSession
	 */
	boolean isInvokeClearSession();
	
	/**
	 * @return flag indicating if the underlying pool will be invalidated
	 */
	boolean isInvalidateAll();
	
	void setInvalidateAll(boolean invalidateAll);
}
