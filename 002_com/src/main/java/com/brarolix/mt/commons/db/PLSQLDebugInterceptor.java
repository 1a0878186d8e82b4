/*
 * Wraps DAO calls so that PL/SQL trace output written during a call is logged. Before the call it
 * enables tracing through the DAO's JdbcTemplate. Afterwards, on success or failure, it reads the
 * DBMS_OUTPUT lines on a connection from the DAO's data source, logs them at debug level, releases
 * that connection and disables tracing. The filter map is shared by every thread and is changed
 * through the JMX operations. isInterceptorEnabled compares it against the current
 * InvocationContext before any tracing happens.
 */
package com.brarolix.mt.commons.db;

import com.brarolix.mt.commons.vo.InvocationContext;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.interceptor.AbstractTraceInterceptor;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.util.Assert;

/**
 * Interceptor that enables PL/SQL debugging. If configured, it requires the target object
 * to implement JdbcDaoSupport.
 * If {@link #addFilter} is called to add filters the filters are first checked against
 * the {@link InvocationContext} to determine whether the interceptor is enabled.
 * Only if all filters are satisfied, the interceptor is enabled.
 *
 */
@ManagedResource(objectName = "mgh.mt-common:name=PLSQLDebugInterceptor")
public class PLSQLDebugInterceptor extends AbstractTraceInterceptor
{
	/** Serial version */
	private static final long serialVersionUID = 1L;

	private final Log internalLog=LogFactory.getLog(getClass());
	private final Map<String, String> filters=Collections.synchronizedMap(new HashMap<String, String>());
    
    protected Object invokeUnderTrace(MethodInvocation inv, Log log) throws Throwable
    {
		Object target=inv.getThis();
		// A target that is not JdbcDaoSupport runs untraced, and the warning is logged on every
		// call.
		if(!(target instanceof JdbcDaoSupport))
		{
			internalLog.warn("Configured to intercept an instance of <" + target.getClass() +
				"> which does not extend JdbcDaoSupport");
			return inv.proceed();
		}

		JdbcDaoSupport dao=(JdbcDaoSupport) target;
		JdbcOperations jt=dao.getJdbcTemplate();
		// enable debugging first
		try
		{
			PLSQLDebug.traceEnable(jt);
		}
		catch (Throwable e)
		{
			internalLog.error("Failed to enable PL/SQL tracing", e);
			// If tracing cannot be enabled, the business call still runs, only untraced.
			return inv.proceed();
		}

		try
		{
			Object ret=inv.proceed();

			Connection conn=null;
			try
			{
				// DataSourceUtils hands back the connection bound to the current transaction when
				// there is one, so the capture can read that session's output buffer.
				conn=DataSourceUtils.getConnection(dao.getDataSource());
				List<String> lines=PLSQLDebug.capturePLSQLOutput(conn);
				for(String line: lines) log.debug("PLSQL: " + line);
			}
			catch (Throwable e)
			{
				internalLog.error("Failed to retrieve PL/SQL output", e);
			}
			finally
			{
				// Outside a transaction the connection was borrowed for the capture alone.
				DataSourceUtils.releaseConnection(conn, dao.getDataSource());
				try
				{
					// Tracing is disabled only after the capture, so the buffered lines are read
					// first.
					PLSQLDebug.traceDisable(jt);
				}
				catch (Throwable e)
				{
					internalLog.error("Failed to disable PL/SQL tracing", e);
				}
			}
			return ret;
		}
		catch(Throwable t)
		{
			// This mirrors the success path so output is logged even when the call throws. Capture
			// and disable failures are only logged, so the original throwable is what gets
			// rethrown.
			Connection conn=null;
			try
			{
				conn=DataSourceUtils.getConnection(dao.getDataSource());
				List<String> lines=PLSQLDebug.capturePLSQLOutput(conn);
				for(String line: lines) log.debug("PLSQL: " + line);
			}
			catch (Throwable e)
			{
				internalLog.error("Failed to retrieve PL/SQL output", e);
			}
			finally
			{
				DataSourceUtils.releaseConnection(conn, dao.getDataSource());
				try
				{
					PLSQLDebug.traceDisable(jt);
				}
				catch (Throwable e)
				{
					internalLog.error("Failed to disable PL/SQL tracing", e);
				}
			}
			throw t;
		}
	}

    @Override
    protected boolean isInterceptorEnabled(MethodInvocation invocation, Log logger)
	{
        if(!super.isInterceptorEnabled(invocation, logger)) return false;
		// check filters
		boolean enabled=true;
		// A missing context key becomes "null" through String.valueOf. For example, a filter k=v
		// with no k in the context gives "null" versus "v", so tracing is disabled. With no
		// filters at all, tracing stays enabled.
		InvocationContext ctx=InvocationContext.getLocalContext();
		// The synchronized map must be locked while it is iterated.
		synchronized(filters)
		{
			for(Map.Entry<String, String> entry: filters.entrySet())
			{
				if(!entry.getValue().equals(String.valueOf(ctx.get(entry.getKey()))))
				{
					enabled=false;
					break;
				}
			}
		}
		return enabled;		
	}

	@ManagedOperation
	public Map<String, String> showFilters()
	{
		// Returns the live synchronized map itself, not a snapshot.
		return filters;
	}

	@ManagedOperation
	public String addFilter(String key, String value)
	{
		Assert.hasText(key);
		Assert.hasText(value);
		// Returns the value previously stored under the key, or null if there was none.
		return filters.put(key, value);
	}

	@ManagedOperation
	public String removeFilter(String key)
	{
		return filters.remove(key);
	}

	@ManagedOperation
	public void clearFilters()
	{
		filters.clear();
	}
}
