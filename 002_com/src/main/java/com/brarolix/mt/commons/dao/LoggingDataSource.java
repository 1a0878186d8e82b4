/*
 * Hands out JDBC connections made directly through DriverManager with the Oracle driver, wrapped
 * in LoggingConnection when logging applies. Loading the class registers the driver. Construction
 * fixes the url and credentials and sets a dump directory. The enabled and circularQueueEnabled
 * flags are AtomicBoolean objects given to each LoggingConnection, so the wrapper holds the same
 * objects that the JMX setters change. Spring supplies the bean name, which is used in the JMX
 * object name and in the startup log.
 */
package com.brarolix.mt.commons.dao;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.naming.SelfNaming;
import org.springframework.util.Assert;

/**
 * LoggingDataSource is used to grab stack-trace when connections are taken from the pool and store log with information about connection leaks.
 * 
 */
@ManagedResource(objectName = "mgh.mt-common:name=LoggingDataSource" ) 
public class LoggingDataSource implements DataSource, SelfNaming, BeanNameAware, InitializingBean {

	private static final Log LOG = LogFactory.getLog(LoggingDataSource.class);

	/**
	 * Recomputed on each setDumpDir call. getConnection reads it so that dump logging is not
	 * chosen when the directory is unusable.
	 */
	private volatile boolean dumpDirValid;
	private volatile File dumpDir;

	@ManagedAttribute
	public String getDumpDir() {
		return dumpDir == null ? null : dumpDir.getAbsolutePath();
	}

	@ManagedAttribute
	public void setDumpDir(String dumpDirStr) {
		Assert.hasText(dumpDirStr);
		dumpDir = new File(dumpDirStr);		
		LOG.info("DB connections dump dir is: " + dumpDir.getAbsolutePath());
		
		// Only an existing, writable directory turns dump logging on. The directory is not created
		// here.
		if (dumpDir.isDirectory() && dumpDir.canWrite()) {
			dumpDirValid = true;
		} else {
			LOG.error("DB connections dump dir: " +
					dumpDir.getAbsolutePath() +
					" does not exist, is not a directory, or is not writable. This functionality is disabled.");
			dumpDirValid = false;
		}
	}

	@ManagedAttribute
	public boolean isDumpDirValid() {
		return dumpDirValid;
	}

	/**
	 * Starts from the system property db.connections.logging.enable, which is false unless the
	 * property is set to true.
	 */
	private AtomicBoolean enabled =
			new AtomicBoolean(
					Boolean.getBoolean("db.connections.logging.enable"));

	/**
	 * On by default, so getConnection wraps every connection until this is switched off.
	 */
	private AtomicBoolean circularQueueEnabled = new AtomicBoolean(true);

	@ManagedAttribute
	public boolean isEnabled() {
		return enabled.get();
	}

	@ManagedAttribute
	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	/**
	 * Whether or not to use a short, circular queue to keep track of the most recent connections allocated to the pool in
	 * order to find leaks etc.
	 */
	@ManagedAttribute
	public boolean isCircularQueueEnabled() {
		return circularQueueEnabled.get();
	}

	@ManagedAttribute
	public void setCircularQueueEnabled(boolean enabled) {
		circularQueueEnabled.set(enabled);
	}
	
	/**
	 * Static initializer. Registers Oracle JDBC driver. 
	 */
	static {
		// Any failure becomes ExceptionInInitializerError, which makes the class unusable.
		try {
			Driver driver = new OracleDriver();
			LOG.info(String.format("Registering Oracle JDBC driver version %s.%s", 
					driver.getMajorVersion(), driver.getMinorVersion()));
			DriverManager.registerDriver(driver);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e); 
		}
	}

	private PrintWriter logWriter;

	public final String url;
	public final String userName;
	public final String password;

	private String beanName;

	public LoggingDataSource(String dumpDir, String url, String userName, String password) {
		Assert.hasText(url, "url is required");

		this.url = url;
		this.userName = userName;
		this.password = password;

		// A blank value, or one still holding an unresolved ${...} placeholder, falls back to
		// DB_Connections_Logs under java.io.tmpdir. setDumpDir then validates the chosen path.
		setDumpDir(StringUtils.isBlank(dumpDir) || dumpDir.contains("${") ? System.getProperty("java.io.tmpdir") + File.separator + "DB_Connections_Logs" : dumpDir); 
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		logWriter = out;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		throw new UnsupportedOperationException("getLoginTimeout is unsupported.");
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		throw new UnsupportedOperationException("getLoginTimeout is unsupported.");
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not supported.");
	}

	@Override
	public Connection getConnection() throws SQLException {
		return getConnection(userName, password);
	}

	/**
	 * Creates new connection to DB and returns it. When logging is on, the connection is wrapped in a {@link LoggingConnection}.
	 */
	@Override
	public Connection getConnection(String _userName, String _password) throws SQLException {
		// Both values must be non-blank, so getConnection() throws IllegalArgumentException when
		// the configured credentials are blank.
		Assert.isTrue(StringUtils.isNotBlank(_userName) && StringUtils.isNotBlank(_password),
				"userName and/or password not set");

		// Example: with the queue on, the connection is wrapped whatever the other flag says. With
		// the queue off and logging on but an invalid dump dir, a plain connection is returned.
		boolean logging = isCircularQueueEnabled() || (isEnabled() && dumpDirValid);

		if (LOG.isDebugEnabled())
			LOG.debug("Creating new "
					+ (logging ? "logging" : "normal") + " connection");

		Connection conn = DriverManager.getConnection(url, _userName, _password);
		
		// sets this connection to be only able to run in transactional mode
		conn.setAutoCommit(false);

		// The wrapper gets the current dumpDir File, so a later setDumpDir does not change
		// connections that are already wrapped.
		return logging ? new LoggingConnection(beanName, dumpDir, enabled, circularQueueEnabled, conn) : conn;
	}

	@Override
	public void setBeanName(String name) {
		Assert.hasText(name);
		this.beanName = name;
	}

	@Override
	public ObjectName getObjectName() throws MalformedObjectNameException {
		// Gives each pool its own JMX name, keyed by bean name. setBeanName must run first,
		// otherwise the key reads null.
		return new ObjectName("mgh.mt-common:name=LoggingDataSource,pool=" + beanName);
	}

	public void afterPropertiesSet() {
		LOG.info(String.format("dataSource %s configured to connect as %s to\n%s", beanName, userName, url));
		// enabled prints through AtomicBoolean.toString as true or false.
		LOG.info(String.format("Logging is %s, output directory is %s",
				enabled, dumpDirValid ? "valid" : "INVALID"));		
	}
}
