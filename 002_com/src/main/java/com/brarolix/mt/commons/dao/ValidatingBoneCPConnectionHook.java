package com.brarolix.mt.commons.dao;

import com.jolbox.bonecp.ConnectionHandle;
import com.jolbox.bonecp.hooks.AbstractConnectionHook;
import com.jolbox.bonecp.hooks.ConnectionState;
import com.brarolix.mt.commons.db.OracleHelper;
import com.brarolix.mt.commons.util.Utils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.naming.SelfNaming;
import org.springframework.util.Assert;

/**
 * Adds some connection validation fetaure to BoneCP.
 * <ul>
 * 	<li>Records the {@link ConnectionInfo} of each connection in a debug handle</li>
 * 	<li>Resets the client identifier each time a connection is checked back in to the pool ( see also {@link ValidatingBoneCPDataSource})</li>
 * 	<li>Try to detect connection leaks and connections checked in by another thread than the one which checked them out</li>
 * 	<li>Checks there is a commit or a rollback for each connection</li>
 * </ul>
 */
@ManagedResource(objectName="mgh.mt-common:name=ValidatingBoneCPConnectionHook")
public class ValidatingBoneCPConnectionHook extends AbstractConnectionHook implements SelfNaming , ApplicationListener<ContextRefreshedEvent> {
	
	/**
	 * The SQL State which triggers connection eviction from that pool
	 */
	public static final String SQL_STATE_BROKEN = "_BROKEN_";
	
	/**
	 * A simple debug handle that we set on the BoneCP underlying connection.
	 * We use it to store the {@link ConnectionInfo} associated to the connection as well as a flag telling
	 * if the connection has been used at least once or not.
	 */
	public static class DebugHandle {
		/**
		 * Set on the first check-in. ValidatingBoneCPDataSource reads it to discard already used
		 * connections when invalidateAll is on.
		 */
		public boolean hasBeenUsed;
		public ConnectionInfo connectionInfo;
	}
	
	private final Log LOG = LogFactory.getLog(getClass());
		
	/**
	 * When off, acquire records no connection info, and check-in, check-out and destroy skip all
	 * tracking after the handle checks (check-in still marks the handle used). A connection with no
	 * info, acquired while off or whose lookup failed, is skipped the same way.
	 */
	private volatile boolean getDBHost = true;
	private volatile boolean resetApplicationIdOnCheckIn = true;
	
	/*
	 *  Whether LoggingConnection instances are tracked by their connection info, so that their activity can be inspected through JMX.
	 */
	private volatile boolean maintainPhysicalMap = true;
	
	/*
	 * When enabled, check on check in of a LoggingConnection that the time elapsed between the last commit or rollback and
	 * the last activity does not exceed maxTimeSinceLastCommitOrRollbackSecs.
	 */
	private volatile boolean checkForCommitOrRollback = false;
	/**
	 * In seconds, but compared against milliseconds in onCheckIn: 1 means 1000 ms.
	 */
	private volatile long maxTimeSinceLastCommitOrRollbackSecs = 1;

	/**
	 * Keyed by ConnectionInfo.toString(), so keys must differ per physical connection. All access
	 * synchronizes on the map itself.
	 */
	private final Map<String/*ConnectionInfo*/,Thread> connUseMap = new HashMap<String,Thread>(1000);
	
	/**
	 * This map is a convenient way to access the physical connections. Therefore, it does not designate a cache of connections in use.
	 * It only holds LoggingConnection instances.
	 */
	private final Map<String/*ConnectionInfo*/,LoggingConnection> connPhysicalMap = new HashMap<String,LoggingConnection>(1000);
	
	/**
	 * Resolved once. The constructor fails straight away if ConnectionHandle has no such field.
	 */
	private final Field logicallyClosed;

	private volatile boolean contextStarted;
	
	private static final String LINE_SEP = "\n";

	
	public ValidatingBoneCPConnectionHook() {
		try {
			logicallyClosed = ConnectionHandle.class.getDeclaredField("logicallyClosed");
			logicallyClosed.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to acquire access to 'logicallyClosed' field of ConnectionHandle", e);
		}
	}
	
	public void onAcquire(final ConnectionHandle connection) {
		final DebugHandle dh = new DebugHandle();
		if (getDBHost) {			
			Connection internalConn = connection.getInternalConnection();
			LoggingConnection loggingConnection = internalConn instanceof LoggingConnection ? (LoggingConnection)internalConn : null;
			// we want to avoid querying the database server if possible
			dh.connectionInfo = loggingConnection!=null ? loggingConnection.connectionInfo : OracleHelper.getConnectionInfoHandleEx(connection);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Connection " + dh.connectionInfo + " has been CREATED");
			}
			if (maintainPhysicalMap && loggingConnection!=null) {
				synchronized (connPhysicalMap) {
					// Only LoggingConnection instances enter this map.
					connPhysicalMap.put(dh.connectionInfo.toString(), loggingConnection);
				}
			}
		}
		// Always set, even when getDBHost is off, because onCheckIn and onCheckOut assert it is
		// non-null.
		connection.setDebugHandle(dh);
	}
	
	@Override
	public void onDestroy(ConnectionHandle connection) {
		super.onDestroy(connection);
		DebugHandle dh = (DebugHandle)connection.getDebugHandle();
		// When getDBHost is off, or the connection has no info, this returns before the debug handle
		// is cleared and the physical map is touched.
		if (!getDBHost || dh!=null && dh.connectionInfo==null) {
			return;
		}
		if (dh!=null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Connection "+dh.connectionInfo+" is being DESTROYED");
			}
			Thread oldThread;
			synchronized (connUseMap) {
				// a connection still shown in use at destroy time was never checked in
				oldThread = connUseMap.remove(dh.connectionInfo.toString());
			}
			if (oldThread!=null) {
				LOG.error("Connection " + dh.connectionInfo + " was never checked in properly, shown in use by " + shortThreadInfo(oldThread) + " at destroy time");
			}			
		} else {
			LOG.error("Odd: no debug handle!");
		}
		connection.setDebugHandle(null);
		if (maintainPhysicalMap && connection.getInternalConnection() instanceof LoggingConnection) {
			Connection oldPhysicalConn;
			synchronized (connPhysicalMap) {
				oldPhysicalConn = connPhysicalMap.remove(dh.connectionInfo.toString());
			}
			if (oldPhysicalConn==null) {
				LOG.error("No physical connection for "+dh.connectionInfo);
			}
		}
	}

	public void onCheckIn(final ConnectionHandle connection) {
		final DebugHandle dh = (DebugHandle)connection.getDebugHandle();
		Assert.notNull(dh);
		if (!getDBHost || dh.connectionInfo == null) {
			dh.hasBeenUsed = true;
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Connection " + dh.connectionInfo + " is being checked IN");
		}
		// Marked before the thread checks, so hasBeenUsed becomes true even when those checks log
		// an error.
		dh.hasBeenUsed = true;
		Thread oldThread;
		synchronized (connUseMap) {
			// A null result means no check-out was recorded. It then differs from the current
			// thread and is logged as a mismatch.
			oldThread = connUseMap.remove(dh.connectionInfo.toString());
		}
		if (oldThread != Thread.currentThread()) {
			LOG.error("Connection " + dh.connectionInfo + " was checked out by thread " + shortThreadInfo(oldThread) + " but checked in by " + shortThreadInfo(Thread.currentThread()));
		}
		// Waits for the context refresh so no database call is made while the application is still
		// starting.
		if (resetApplicationIdOnCheckIn && contextStarted) {
			try {
				// The handle is already logically closed here: reopen it temporarily so that the client identifier can be reset through it.
				// Risky: relies on the private 'logicallyClosed' field of ConnectionHandle
				logicallyClosed.setBoolean(connection, false);
				try {
					OracleHelper.resetClientIdentifier(connection);
				} finally {
					logicallyClosed.setBoolean(connection, true);
				}
			} catch (SQLException e) {
				LOG.error("Failed to reset client identifier", e);
			} catch (Exception e) {
				LOG.error("Odd. Something unexpected wrt ConnectionHandle setup", e);
			}
		}

		Connection conn = connection.getInternalConnection();
		if (contextStarted && conn instanceof LoggingConnection) {
			LoggingConnection loggingConn = (LoggingConnection)conn;
			LoggingConnection.TimedLog lastCommitOrRollback = loggingConn.getLastCommitOrRollback();
			LoggingConnection.TimedLog lastActivity = loggingConn.getLastActivity();
			if (LOG.isDebugEnabled()) {
				LOG.debug(lastCommitOrRollback==null?"No commit or rollback yet!":lastCommitOrRollback);
				LOG.debug("<last activity>: " + lastActivity);
			}
			// Example: commit at ts 1000 and last activity at 3500 give 2500 ms, which is over the
			// default 1000 ms. With no commit or rollback yet, the large constant exceeds any such
			// limit.
			long timeSinceLastCommitOrRollback = lastCommitOrRollback==null ? 999999999999L : lastActivity.ts - lastCommitOrRollback.ts;
			// This only logs; the connection is checked in regardless.
			if (checkForCommitOrRollback && timeSinceLastCommitOrRollback > 1000*maxTimeSinceLastCommitOrRollbackSecs) {
				LOG.error("For connection "+dh.connectionInfo+" : " + timeSinceLastCommitOrRollback + " millis between last commit or rollback and last activity which was " + lastActivity.log);
			}
		}		
		
	}

	public void onCheckOut(final ConnectionHandle connection) {
		final DebugHandle dh = (DebugHandle)connection.getDebugHandle();
		Assert.notNull(dh);
		if (!getDBHost || dh.connectionInfo == null) {
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Connection " + dh.connectionInfo + " is being checked OUT");
		}
		Thread oldThread;
		synchronized (connUseMap) {
			// put returns the previous holder. A non-null value means a second check-out with no
			// check-in in between.
			oldThread = connUseMap.put(dh.connectionInfo.toString(), Thread.currentThread());
		}
		if (oldThread != null) {
			LOG.error("Connection " + dh.connectionInfo + " is already bound to thread " + shortThreadInfo(oldThread));
		}
	}

	@Override
	public ConnectionState onMarkPossiblyBroken(ConnectionHandle connection, String state, SQLException e) {
		// Only SQL_STATE_BROKEN forces eviction; every other state gets BoneCP's default handling.
		return SQL_STATE_BROKEN.equals(state)? ConnectionState.CONNECTION_POSSIBLY_BROKEN : super.onMarkPossiblyBroken(connection, state, e);
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Set once and never reset.
		contextStarted = true;
		LOG.debug("Context started event received");
	}

	//
	// JMX ATTRIBUTES
	//
	
	@ManagedAttribute
	public boolean isGetDBHost() {
		return getDBHost;
	}

	@ManagedAttribute
	public void setGetDBHost(boolean getDBHost) {
		this.getDBHost = getDBHost;
	}

	@ManagedAttribute
	public boolean isResetApplicationIdOnCheckIn() {
		return resetApplicationIdOnCheckIn;
	}

	@ManagedAttribute
	public void setResetApplicationIdOnCheckIn(boolean resetApplicationIdOnCheckIn) {
		this.resetApplicationIdOnCheckIn = resetApplicationIdOnCheckIn;
	}
	
	@ManagedAttribute
	public boolean isCheckForCommitOrRollback() {
		return checkForCommitOrRollback;
	}

	@ManagedAttribute
	public void setCheckForCommitOrRollback(boolean checkForCommitOrRollback) {
		this.checkForCommitOrRollback = checkForCommitOrRollback;
	}

	//
	// JMX OPERATIONS
	//
	
	@ManagedOperation
	public String getConnectionsInUse() {
		// Lists each connection in use with its thread and last activity. The text is printed to
		// stderr and also returned to the JMX caller.
		final StringBuilder sb = new StringBuilder(1000);
		Map<String/*ConnectionInfo*/, Thread> _connUseMap = Utils.getThreadSafeCopy(connUseMap);
		Map<String/*ConnectionInfo*/, LoggingConnection>  _connPhysicalMap = Utils.getThreadSafeCopy(connPhysicalMap);
		for (Map.Entry<String, Thread> entry : _connUseMap.entrySet()) {
			String key = entry.getKey(); 
			sb.append(key).append(" --> ").append(shortThreadInfo(entry.getValue())).append(" ; last activity: ").append(_connPhysicalMap.containsKey(key) ? _connPhysicalMap.get(key).getLastActivity() : "n/a").append(LINE_SEP);
		}
		System.err.println("Connections use map:\n" + sb);
		return sb.toString();
	}
	
	@ManagedOperation
	@ManagedOperationParameters({	@ManagedOperationParameter(name="instanceId",description="")
									,@ManagedOperationParameter(name="sid", description="")
								})
	public String getThreadInfo(final int instanceId, final int sid) {
		// The lookup only succeeds if this ConnectionInfo renders the same string as the one
		// recorded at acquire time.
		ConnectionInfo ci = new ConnectionInfo("n/a", String.valueOf(instanceId), String.valueOf(sid));
		Thread t;
		synchronized (connUseMap) {
			t = connUseMap.get(ci.toString());
		}
		if (t==null) {
			return null;
		}
		System.err.println("Connection " + ci + " is held by thread " + t + "  (" + t.getState() + ")");
		StackTraceElement[] stack = t.getStackTrace();
		for (StackTraceElement ste : stack) {
			System.err.println(ste.toString());
		}
		// Only the top stack frame is returned; the full stack goes to stderr. A thread that has
		// ended has no frame.
		return t.toString() + LINE_SEP + t.getState() + LINE_SEP + (stack.length > 0 ? stack[0] : "");
	}

	@ManagedOperation
	@ManagedOperationParameters({	@ManagedOperationParameter(name="instanceId",description="")
									,@ManagedOperationParameter(name="sid", description="")
								})
	public String getConnectionLog(final int instanceId, final int sid) {
		ConnectionInfo ci = new ConnectionInfo("n/a", String.valueOf(instanceId), String.valueOf(sid));
		LoggingConnection loggingConn;
		synchronized (connPhysicalMap) {
			loggingConn = connPhysicalMap.get(ci.toString());
		}
		if (loggingConn==null) {
			return null;
		}
		List<LoggingConnection.TimedLog> timedLogs = loggingConn.getAllActivity();
		// Printed in the reverse of the order getAllActivity returns, after a line for the last
		// commit or rollback.
		Collections.reverse(timedLogs);
		final StringBuilder sb = new StringBuilder(1000);
		LoggingConnection.TimedLog lastCommitOrRollback = loggingConn.getLastCommitOrRollback();
		sb.append(lastCommitOrRollback==null?"<NO COMMIT OR ROLLBACK>" : lastCommitOrRollback).append(LINE_SEP);
		for (LoggingConnection.TimedLog timedLog : timedLogs) {
			sb.append(timedLog).append(LINE_SEP);
		}
		return sb.toString();
	}

	@ManagedOperation
	public String getConnectionIDs() {
		List<String> list;
		synchronized (connPhysicalMap) {
			// Keys are copied under the lock and sorted outside it.
			list = new ArrayList<String>(connPhysicalMap.keySet());
		}
		Collections.sort(list);
		StringBuilder sb = new StringBuilder(100);
		for (String ci : list) {
			sb.append(ci).append(LINE_SEP);
		}
		return sb.toString();
	}
	
	/**
	 * Used in the JMX object name. It must be set before the exporter calls getObjectName, or
	 * "DEFAULT" is used.
	 */
	private String applicationName = "DEFAULT";

	@Override public ObjectName getObjectName() throws MalformedObjectNameException {
		return new ObjectName("mgh.mt-common:name=ValidatingBoneCPConnectionHook,application=" + applicationName);
	}

	
	/**
	 * @param applicationName : the application name used in the JMX object name. Must have text.
	 */
	public void setApplicationName(final String applicationName) {
		Assert.hasText(applicationName);
		this.applicationName = applicationName;
	}
	
	static String shortThreadInfo(final Thread t) {
		// A null thread renders as "null" in messages, for example on a check-in with no recorded
		// check-out.
		return t==null ? null : t.getName() + " / " + t.getId();
	}
	
}
