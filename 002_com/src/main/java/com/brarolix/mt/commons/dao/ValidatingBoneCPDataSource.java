package com.brarolix.mt.commons.dao;

import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.BoneCPDataSource;
import com.jolbox.bonecp.ConnectionHandle;
import com.brarolix.mt.commons.db.OracleHelper;
import com.brarolix.mt.commons.util.HostNameProvider;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.naming.SelfNaming;

/**
 * Extends BoneCP in order to support the clearSession feature (see {@link ValidatingBoneCPConnectionHook}) which relies on actions
 * fired by the connection hooks.
 * <br>Also provides a 'flushPool' feature to manually expire all connections when a request is received.
 * <br>The pattern is the following :
 * <ul>
 * 	<li>using ApplicationListener to know when the context has started => prevent getDBHost and clearSession to be failing
 * 	at initialization time</li>
 * 	<li>override getConnection to be able to inspect connection every time one is retrieved</li>
 * 	<li>discard connections created before the last flush request, or already used ones when invalidateAll is set</li>  
 * </ul>
 */
@ManagedResource(objectName="mgh.mt-common:name=ValidatingBoneCPDataSource")
public class ValidatingBoneCPDataSource extends BoneCPDataSource implements SelfNaming, ValidatingBoneCPDataSourceMBean , ApplicationListener<ContextRefreshedEvent> {
	
	/**
	 * The doubled quote prints a literal apostrophe between day and year.
	 */
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("MM/dd''yy HH:mm:ss");
	
	private final Log LOG = LogFactory.getLog(getClass());
	
	/**
	 * We need to make this variable volatile since it is modified from a distinct thread (the JMX one) while encapsulated in the
	 * bean factory (which thus initialize it)
	 */
	private volatile boolean invokeClearSession = true;
	
	/**
	 * We need to make this variable volatile since it is modified from a distinct thread (the JMX one) while encapsulated in the
	 * bean factory (which thus initialize it)
	 */
	private volatile boolean skipChecking = false;
		
	/**
	 * When set, connections which have already been used are discarded when requested.
	 * We need to make this variable volatile since it is modified from a distinct thread (the JMX one) while encapsulated in the
	 * bean factory (which thus initialize it)
	 */
	private volatile boolean invalidateAll = false;
	
	/**
	 * When this timestamp is set, each requested connection is checked against its creation time.
	 * If the conenction has been created before the set flush timestamp, then it is discarded.
	 * The timestamp is updated with the current time at runtime when flushPool is invoked.
	 */
	private volatile long flushTimestamp;

	/**
	 * In order to minimize/prevent the hazards of startup race conditions, we expect the context to have fully started before allowing the getDBHost
	 */
	private volatile boolean contextStarted;
	
	/**
	 * Kept locally because the BoneCP setter is overridden. It is used in logs and in the JMX
	 * object name.
	 */
	private String poolName;

	/**
	 * Set while getConnection retries after a failed session refresh.
	 */
	private final ThreadLocal<Boolean> refreshRetry = new ThreadLocal<Boolean>();
	
	public void onApplicationEvent(ContextRefreshedEvent event) {
		contextStarted = true;
		LOG.debug("Context started event received");
	}

	public ValidatingBoneCPDataSource() {
	}

	public ValidatingBoneCPDataSource(BoneCPConfig config) {
		super(config);
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Requesting connection from pool " + poolName);
		}
		// Every borrowed connection goes through the checks below. Each discarded connection
		// triggers a fresh request, and a failed session refresh one more.
		Connection conn = super.getConnection();
		if (skipChecking) {
			LOG.debug("Connection checking skipped...");
			return conn;
		}
		ConnectionHandle handle = (ConnectionHandle)conn;
		// flushTimestamp starts at 0, so no connection counts as older until flushPool is called.
		if (handle.getConnectionCreationTimeInMs() < flushTimestamp) {
			LOG.info("Connection in pool " + poolName + " is older than last flush request (" + DATE_FORMAT.format(flushTimestamp) + "), discarding it");
			// If invalidation fails, the connection falls through to the next checks and may still
			// be returned.
			if (invalidateConnection(conn)) {
				return getConnection();
			}
		}
		// Assumes ValidatingBoneCPConnectionHook installed the debug handle; any other hook breaks
		// this cast.
		if (invalidateAll && ((ValidatingBoneCPConnectionHook.DebugHandle)handle.getDebugHandle()).hasBeenUsed) {
			LOG.info("Invalidating connection");
			if (invalidateConnection(conn)) {
				// recursive call
				return getConnection();
			}
		}
		try {
			// No database call is made until the context has refreshed.
			if (contextStarted) {
				if (invokeClearSession) {
					OracleHelper.refreshOracleSession(conn, "host: " + HostNameProvider.LOCAL_HOST_NAME + " ; pool: " + poolName + " ; thread: " + ValidatingBoneCPConnectionHook.shortThreadInfo(Thread.currentThread()));
				} else {
					// just to check all is fine
					OracleHelper.getDBHost(conn);
				}
			}
			return conn;
		} catch (SQLException e) {
			LOG.error("Failed to refresh a connection from " + getPoolName(), e);
			// The failed connection is discarded before retrying with another one; when the retry
			// fails as well, its error is thrown.
			invalidateConnection(conn);
			if (refreshRetry.get() != null) {
				throw e;
			}
			refreshRetry.set(Boolean.TRUE);
			try {
				// recursive call
				return getConnection();
			} finally {
				refreshRetry.remove();
			}
		}
	}

	/**
	 * Returns false when the creation time could not be reset. In that case the handle is not
	 * closed and the caller keeps it.
	 */
	private boolean invalidateConnection(final Connection conn) {
		try {
			Field connectionCreationTimeInMs = ConnectionHandle.class.getDeclaredField("connectionCreationTimeInMs");
			connectionCreationTimeInMs.setAccessible(true);
			// Reset the creation time so that the handle is treated as expired when it is closed
			connectionCreationTimeInMs.setLong(conn, 0);
		} catch (Exception e) {
			LOG.error("Odd. Something unexpected wrt ConnectionHandle setup", e);
			return false;
		}
		JdbcUtils.closeConnection(conn);
		return true;
	}
	
	//
	// Managed Operations
	//
	
	@ManagedOperation
	public void flushPool() {
		// Nothing is closed now. Older connections are discarded lazily as each is next borrowed.
		flushTimestamp = System.currentTimeMillis();
		LOG.info("Request to flush pool " + poolName);
	}

	@ManagedOperation
	public String getLastFlushRequestTimestamp() {
		// Before any flush this formats timestamp 0.
		return DATE_FORMAT.format(flushTimestamp);
	}
	
	//
	// Managed Attributes (jmx)
	//
	
	@ManagedAttribute
	public boolean isInvokeClearSession() {
		return invokeClearSession;
	}

	@ManagedAttribute
	public void setInvokeClearSession(boolean invokeClearSession) {
		this.invokeClearSession = invokeClearSession;
	}

	@ManagedAttribute
	public boolean isSkipChecking() {
		return skipChecking;
	}

	@ManagedAttribute
	public void setSkipChecking(boolean skipChecking) {
		this.skipChecking = skipChecking;
	}

	@ManagedAttribute
	public boolean isInvalidateAll() {
		return invalidateAll;
	}

	@ManagedAttribute
	public void setInvalidateAll(boolean invalidateAll) {
		this.invalidateAll = invalidateAll;
	}
	
	@Override
	public void setPoolName(String poolName) {
		super.setPoolName(poolName);
		this.poolName = poolName;
	}
	
	public ObjectName getObjectName() throws MalformedObjectNameException {
		// The pool name must be set before JMX registration, otherwise it appears as "null".
		return ObjectName.getInstance("mgh.mt-common:name=ValidatingBoneCPDataSource,pool="+poolName);
	}
	
}
