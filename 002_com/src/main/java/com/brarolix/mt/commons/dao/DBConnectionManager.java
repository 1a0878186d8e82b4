package com.brarolix.mt.commons.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Creates and releases DB connections taken from a JNDI pool. Use :
 * DBConnectionManager.create(dataSource) to get a DB
 * connection. Use DBConnectionManager.close(Connection) to release it. You
 * should always put DBConnectionManager in a try/finally.
 * 
 * 
 */
public class DBConnectionManager {
	/**
	 * Shared by all callers; only connections from create() need close(), while JdbcTemplate
	 * manages its own.
	 */
	private static final Log logger = LogFactory.getLog(DBConnectionManager.class);

	private static HashMap connectionMap = new HashMap();

	/**
	 * Not implemented; always returns null.
	 * 
	 * @param driver
	 * @param dbURL
	 * @param userName
	 * @param password
	 * @return null
	 */
	public Connection createConnection(String driver, String dbURL, String userName, String password) {
		return null;
	}

	/**
	 * Looks up data source within JNDI tree
	 * 
	 */
	public static Connection create(String dataSource) throws DBException {
		Connection conn = null;
		Context ctx = null;
		try {
			// A fresh JNDI context is opened per call and closed in finally; the DataSource is not
			// cached, so every call repeats the lookup.
			ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup(dataSource);

			conn = ds.getConnection();

			logger.info("Obtained connection from connection pool.");
		} catch (Exception e) {
			// Every failure, including a bound object that is not a DataSource, is rethrown as the
			// checked DBException carrying the JNDI name.
			String msg = "Failed to obtain DB Connection from pool " + dataSource;
			logger.error(msg, e);
			throw new DBException(msg, e);
		} finally {
			try {
				ctx.close();
			} catch (Exception ignored) {
				// ok
			}
		}
		return conn;
	}

	public static void close(Connection con) {
		try {
			// Null and already-closed connections are skipped, so close can run unconditionally
			// from a finally block.
			if (con != null && !con.isClosed()) {
				con.close();
			}
			logger.info("DB connection released to pool."); 
		} catch (SQLException se) {
			logger.warn("Error closing DB connection", se);
		}
	}

	public static JdbcTemplate getJdbcTemplate(String dataSource) {
		JdbcTemplate jdbcTemplate = null;
		Context ctx = null;
		try {
			ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup(dataSource);

			if (logger.isDebugEnabled())
				logger.debug("Serving JdbcTemplate for " + dataSource);

			// JdbcTemplate takes and releases its own connections per operation, so its callers
			// never call close(Connection).
			jdbcTemplate = new JdbcTemplate(ds);
		} catch (NamingException e) {
			// Only naming failures are caught here, and they become unchecked, unlike create().
			String msg = "Failed to locate in JNDI: " + dataSource;
			logger.fatal(msg, e);
			throw new RuntimeException(msg, e);
		} finally {
			try {
				ctx.close();
			} catch (Exception ignored) {
				// ok
			}
		}
		return jdbcTemplate;
	}
}
