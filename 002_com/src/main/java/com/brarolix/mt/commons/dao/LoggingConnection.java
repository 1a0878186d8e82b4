/*
 * Wraps an Oracle JDBC connection so that calls made through it are recorded as timestamped
 * entries, giving a trace of what the connection did. Each recorded call goes through log. That
 * method always replaces the latest-activity entry, adds the entry to a shared in-memory queue
 * when the queue flag is on, and writes a line (optionally with caller stack frames) to a
 * per-connection file when file logging is on and the file opened. Statements returned by
 * createStatement, prepareStatement and prepareCall may be wrapped in dynamic proxies that record
 * each execute call with its SQL. The two AtomicBoolean flags are read on every call, so they can
 * be flipped at runtime, but whether a statement gets a proxy is decided once, when it is created.
 * Most Oracle-specific methods forward to the delegate without recording; getLastActivity,
 * getLastCommitOrRollback and getAllActivity expose the recorded state to other code.
 */
package com.brarolix.mt.commons.dao;

import com.brarolix.mt.commons.db.OracleHelper;
import com.brarolix.mt.commons.util.CircularFifoQueue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleOCIFailover;
import oracle.jdbc.OracleSavepoint;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQNotificationRegistration;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.jdbc.pool.OracleConnectionCacheCallback;
import oracle.sql.ARRAY;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.DATE;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.TypeDescriptor;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * This is as a wrapper for Connection to enable logging of all necessary JDBC calls. Please note that it may not include
 * all JDBC methods, just those that seem relevant.
 * 
 */
public class LoggingConnection implements OracleConnection
{
  /**
   * Used for the file lines. The pattern gives month/day, then a literal apostrophe (written as
   * two quotes), a two-digit year, and the time to the millisecond. A FastDateFormat instance can
   * be shared across threads, so one static instance serves every connection.
   */
  private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("MM/dd''yy HH:mm:ss.SSS");
  private static final Log LOG = LogFactory.getLog(LoggingConnection.class);
  /**
   * Read once, when the class loads. NumberUtils.toInt gives 0 when the property is absent or not
   * a number, and 0 or a negative value turns stack capture off. Example: setting the property to
   * 4 makes each file entry carry up to four stack frames.
   */
  private static final int STACK_TRACE_CNT = NumberUtils.toInt(System
      .getProperty("db.connections.logging.stackTraceCount"));
  /**
   * The driver's connection. Every call ends up here, including the calls that are also recorded.
   */
  private final OracleConnection delegate;
  /**
   * Read from the delegate in the constructor; its sid and instanceId form part of the log file
   * name. It is public and final, so other code reads it directly.
   */
  public final ConnectionInfo connectionInfo;
  /**
   * Switch for file output, checked on every log call and when deciding whether to proxy a
   * statement. Turning it on later resumes writing only if a file was opened at construction.
   */
  private final AtomicBoolean enableLogging;
  /**
   * Switch for the in-memory queue, checked on every log call and when deciding whether to proxy a
   * statement.
   */
  private final AtomicBoolean circularQueueEnabled;
  /**
   * Null when file logging was off at construction, when the file could not be opened, or after
   * close. log tests it before each write.
   */
  private PrintWriter out;
  /**
   * Set by both commit overloads and by rollback(), but never by a rollback to a savepoint. It is
   * volatile so a monitoring thread sees the newest value without locking.
   */
  private volatile TimedLog lastCommitOrRollback;
  /**
   * Replaced on every log call whatever the flags are, so it always holds the newest recorded
   * entry.
   */
  private volatile TimedLog lastActivity;

  /**
   * Returns the driver's connection itself; calls made on it bypass all recording.
   */
  public Connection getDelegate()
  {
    return this.delegate;
  }

  /**
   * Immutable record of one message together with the moment it was created. Instances go into the
   * queue and into the last-activity and last-commit fields.
   */
  public static class TimedLog
  {
    /**
     * Omits the year, unlike the outer format used for file lines.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("MM/dd HH:mm:ss.SSS");
    public final String log;
    /**
     * Field initialisers run before the constructor body, so ts is already set when the
     * constructor builds toString from it.
     */
    public final long ts = System.currentTimeMillis();
    private final String toString;

    public TimedLog(String log)
    {
      this.log = log;
      // Formatted once here, so repeated dumps of the queue do not reformat. Example: the message
      // COMMIT yields the time stamp, two spaces, then COMMIT.
      this.toString = DATE_FORMAT.format(this.ts) + "  " + log;
    }

    @Override
    public String toString()
    {
      return this.toString;
    }

  }

  /**
   * Guarded by its own monitor, both where log adds to it and where getAllActivity copies it. It
   * is created with a capacity argument of 50.
   */
  private final CircularFifoQueue<TimedLog> timedLogQueue = new CircularFifoQueue<TimedLog>(50);

  /**
   * Warns once per class load when stack capture is on, because capturing a stack on every
   * recorded call costs time.
   */
  static
  {
    if (STACK_TRACE_CNT > 0)
    {
      LOG.info(String.format(
          "Will be logging %s stack trace elements with each Connection call, this can be expensive!",
          STACK_TRACE_CNT));
    }
  }

  public LoggingConnection(String ldsName, File dumpDir, AtomicBoolean enableLogging,
      AtomicBoolean circularQueueEnabled, Connection delegage) throws SQLException
  {
    // Spring's Assert throws IllegalArgumentException on failure. An empty name, a null delegate,
    // a non-Oracle connection or a null logging flag therefore stops construction before any file
    // is touched.
    Assert.hasText(ldsName);
    Assert.notNull(delegage, "delegage is null");
    Assert.isInstanceOf(OracleConnection.class, delegage, "Only oracle connections are supported");
    Assert.notNull(enableLogging);
    this.enableLogging = enableLogging;
    this.circularQueueEnabled = circularQueueEnabled;
    // This cast is backed by the isInstanceOf assertion above.
    this.delegate = (OracleConnection) delegage;
    // Must be read before the file name is built, because the name embeds the sid and instance id
    // from it.
    this.connectionInfo = OracleHelper.getConnectionInfo(delegage);
    if (enableLogging.get())
    {
      // Example: ldsName "orders" gives ORDERS_<sid>_<instanceId>.log inside dumpDir. Wrappers
      // built with the same name and the same sid and instance id write to the same file.
      final File f = new File(dumpDir, String.format("%s_%s_%s.log", ldsName.toUpperCase(),
          this.connectionInfo.sid, this.connectionInfo.instanceId));
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Logging to " + f.getAbsolutePath());
      }
      // Checked before opening, because FileWriter in append mode creates the file, after which
      // exists() would report true.
      boolean existingFile = f.exists();
      try
      {
        // Append mode keeps earlier output. Auto-flush is off; log flushes the 1024-character
        // buffer explicitly at the end of each entry.
        this.out = new PrintWriter(new BufferedWriter(new FileWriter(f, true), 1024), false);
      } catch (IOException e)
      {
        // The failure is not fatal. out stays null, so file writes are skipped while the queue and
        // last-activity records keep working.
        LOG.error("Failed to open logging file " + f.getAbsolutePath() + "  , will continue with no logging", e);
      }
      // Blank lines separate this connection's output from whatever the file already held.
      if (existingFile && this.out != null)
      {
        this.out.println("\n\n\n");
      }
    } else
    {
      LOG.debug("Logging to file is disabled");
    }
    // Runs after the writer is set up, so the OPEN banner is the first line this connection writes
    // to its file.
    logAction("OPEN");
  }

  /**
   * Records the message as the last activity, adds it to the circular queue when that is enabled and writes it to the
   * log file when file logging is enabled.
   * 
   * @param msg message to record
   */
  private void log(String msg)
  {
    // Built before any flag is checked, so lastActivity is updated even when both the queue and
    // the file are off.
    final TimedLog timedLog = new TimedLog(msg);
    this.lastActivity = timedLog;
    if (this.circularQueueEnabled.get())
    {
      // Locks the queue because getAllActivity copies it on other threads.
      synchronized (this.timedLogQueue)
      {
        this.timedLogQueue.add(timedLog);
      }
    }
    // Two nested conditions apply. The writer must exist and the flag must be on at this moment.
    // When the writer is null, a trace message is logged instead. When the writer exists but the
    // flag is off, nothing is written at all.
    if (this.out != null)
    {
      if (this.enableLogging.get())
      {
        // The file line takes a fresh timestamp in the full format rather than the TimedLog's ts,
        // so it can differ slightly from the queued entry. Line shape: time, space, message, two
        // spaces and ##, then the thread name.
        this.out.print(DATE_FORMAT.format(System.currentTimeMillis()));
        this.out.print(' ');
        this.out.print(msg);
        this.out.print("  ## ");
        this.out.println(Thread.currentThread().getName());
        if (STACK_TRACE_CNT > 0)
        {
          StackTraceElement[] stack = Thread.currentThread().getStackTrace();
          // Example: with the count at 4, frames 3 through 6 are printed. The i < stack.length
          // test stops the loop early when the stack is shallower.
          int startFrame = 3; // skip a few frames
          for (int i = startFrame; i < (startFrame + STACK_TRACE_CNT) && i < stack.length; i++)
          {
            this.out.print("\tat ");
            this.out.println(stack[i]);
          }
        }
        // Needed because the writer was built without auto-flush. Without it, entries would wait
        // in the buffer until it filled or the connection closed.
        this.out.flush();
      }
    } else
    {
      LOG.trace("output file is not set up, not logging");
    }
  }

  /**
   * Banner form for transaction and session-state changes, so they stand out among plain call
   * entries. Example: "COMMIT" becomes "******   COMMIT   ******".
   */
  private void logAction(String action)
  {
    this.log("******   " + action + "   ******");
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Forwards to the driver, so unwrapping yields the driver's object, never this wrapper.
    return this.delegate.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return this.delegate.isWrapperFor(iface);
  }

  /**
   * Picks the most specific JDBC interface the statement implements. CallableStatement is tested
   * first because it extends PreparedStatement, and plain Statement is the fallback. The proxy
   * implements only that one interface, so a cast to a driver-specific statement class fails with
   * ClassCastException. sql is the text given at prepare time, or null when the statement came
   * from createStatement.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private <T extends Statement> T proxyStatement(final T originalStmt, final String sql)
  {
    Class iface = Statement.class;
    if (originalStmt instanceof CallableStatement)
    {
      iface = CallableStatement.class;
    } else if (originalStmt instanceof PreparedStatement)
    {
      iface = PreparedStatement.class;
    }
    // && binds tighter than ||, so a proxy is made when file logging is live (writer open and flag
    // on) or when the queue is on. Otherwise the driver's statement is returned unchanged, and its
    // executes stay unrecorded even if a flag is switched on later.
    return this.out != null && this.enableLogging.get() || this.circularQueueEnabled.get() ? (T) Proxy
        .newProxyInstance(getClass().getClassLoader(), new Class[] {iface}, new InvocationHandler()
        {

          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
          {
            try
            {
              // Matches every method whose name begins with execute, such as executeQuery,
              // executeUpdate and executeBatch; all other calls pass through unrecorded.
              if (method.getName().startsWith("execute"))
              {
                // Calls whose first argument is a String, such as execute(String), log that text.
                // Calls with no arguments or a non-String first argument log the SQL captured at
                // prepare time. Example: executeBatch on a plain Statement logs "[EXECUTE]  null",
                // because createStatement passed null.
                log("[EXECUTE]  " + (!ArrayUtils.isEmpty(args) && args[0] instanceof String ? (String) args[0] : sql));
              }
              // The entry is logged before this call, so an execute that fails is still recorded.
              return method.invoke(originalStmt, args);
            } catch (InvocationTargetException ite)
            {
              // Method.invoke wraps whatever the target throws in an InvocationTargetException.
              // Rethrowing the cause lets callers see the original SQLException. If the
              // InvocationTargetException itself left the handler, callers would receive an
              // UndeclaredThrowableException, since the interface does not declare it.
              final Throwable th = ite.getTargetException();
              if (LOG.isDebugEnabled())
              {
                LOG.debug("Caught in proxy invocation of " + method + " *** AND UNWRAPPED from ITE ***", th);
              }
              throw th;
            } catch (Throwable th)
            {
              if (LOG.isDebugEnabled())
              {
                LOG.debug("Caught in proxy invocation of " + method, th);
              }
              throw th;
            }
          }
        }) : originalStmt;
  }

  @Override
  public Statement createStatement() throws SQLException
  {
    // Null SQL, because the text only arrives later as an argument to an execute call.
    return proxyStatement(this.delegate.createStatement(), null);
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    return proxyStatement(this.delegate.createStatement(resultSetType, resultSetConcurrency), null);
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException
  {
    return proxyStatement(this.delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability),
        null);
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    // Recorded before the driver call, so the attempt appears even if preparation fails. Every
    // prepareStatement and prepareCall overload below follows the same log-then-proxy pattern.
    log("[PREPARE]  " + sql);
    return proxyStatement(this.delegate.prepareStatement(sql), sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException
  {
    log("[PREPARE]  " + sql);
    return proxyStatement(this.delegate.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException
  {
    log("[PREPARE]  " + sql);
    return proxyStatement(this.delegate.prepareCall(sql), sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException
  {
    log("[PREPARE]  " + sql);
    return proxyStatement(
        this.delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException
  {
    log("[PREPARE]  " + sql);
    return proxyStatement(this.delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
  {
    log("[PREPARE]  " + sql);
    return proxyStatement(this.delegate.prepareStatement(sql, autoGeneratedKeys), sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
  {
    log("[PREPARE]  " + sql);
    return proxyStatement(this.delegate.prepareStatement(sql, columnIndexes), sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
  {
    log("[PREPARE]  " + sql);
    return proxyStatement(this.delegate.prepareStatement(sql, columnNames), sql);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    log("[PREPARE]  " + sql);
    return proxyStatement(this.delegate.prepareCall(sql, resultSetType, resultSetConcurrency), sql);
  }

  @Override
  public String nativeSQL(String sql) throws SQLException
  {
    return this.delegate.nativeSQL(sql);
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    // Logged before the change, with the new value. Example: "autoCommit ==> false".
    logAction("autoCommit ==> " + autoCommit);
    this.delegate.setAutoCommit(autoCommit);
  }

  @Override
  public boolean getAutoCommit() throws SQLException
  {
    return this.delegate.getAutoCommit();
  }

  @Override
  public void commit() throws SQLException
  {
    logAction("COMMIT");
    // Set before the delegate commits, so it records the attempt even when the commit throws. It
    // is a separate TimedLog from the queued banner entry and carries its own time.
    this.lastCommitOrRollback = new TimedLog("COMMIT");
    this.delegate.commit();
  }

  @Override
  public void rollback() throws SQLException
  {
    logAction("ROLLBACK");
    // As in commit, recorded before the driver call, so a failed rollback is still noted.
    this.lastCommitOrRollback = new TimedLog("ROLLBACK");
    this.delegate.rollback();
  }

  @Override
  public Savepoint setSavepoint() throws SQLException
  {
    // The unnamed savepoint is logged without any identifier; the named overload below adds the
    // name.
    logAction("SAVEPOINT");
    return this.delegate.setSavepoint();
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException
  {
    logAction("SAVEPOINT " + name);
    return this.delegate.setSavepoint(name);
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException
  {
    // A rollback to a savepoint produces only the banner entry and leaves lastCommitOrRollback
    // unchanged.
    logAction("ROLLBACK TO SAVEPOINT");
    this.delegate.rollback(savepoint);
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    logAction("RELEASE SAVEPOINT");
    this.delegate.releaseSavepoint(savepoint);
  }

  @Override
  public void close() throws SQLException
  {
    // The CLOSE banner is written before the writer closes, so it reaches the file. Setting out to
    // null afterwards makes later log calls skip the file while still updating lastActivity and
    // the queue.
    logAction("CLOSE");
    if (this.out != null)
    {
      this.out.close();
      this.out = null;
    }
    // Closed last, so the CLOSE entry is recorded even if the driver's close throws.
    this.delegate.close();
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return this.delegate.isClosed();
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException
  {
    // Reads and metadata calls from here on use plain entries, without the banner.
    log("getMetaData");
    return this.delegate.getMetaData();
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException
  {
    logAction("readOnly ==> " + readOnly);
    this.delegate.setReadOnly(readOnly);
  }

  @Override
  public boolean isReadOnly() throws SQLException
  {
    return this.delegate.isReadOnly();
  }

  @Override
  public void setCatalog(String catalog) throws SQLException
  {
    // Only the method name is recorded, not the catalog value.
    log("setCatalog");
    this.delegate.setCatalog(catalog);
  }

  @Override
  public String getCatalog() throws SQLException
  {
    log("getCatalog");
    return this.delegate.getCatalog();
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException
  {
    // The level is logged as the raw JDBC constant. Example: 2 stands for
    // TRANSACTION_READ_COMMITTED.
    logAction("transactionIsolation ==> " + level);
    this.delegate.setTransactionIsolation(level);
  }

  @Override
  public int getTransactionIsolation() throws SQLException
  {
    log("getTransactionIsolation");
    return this.delegate.getTransactionIsolation();
  }

  @Override
  public SQLWarning getWarnings() throws SQLException
  {
    log("getWarnings");
    return this.delegate.getWarnings();
  }

  @Override
  public void clearWarnings() throws SQLException
  {
    log("clearWarnings");
    this.delegate.clearWarnings();
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException
  {
    log("getTypeMap");
    return this.delegate.getTypeMap();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException
  {
    log("setTypeMap");
    this.delegate.setTypeMap(map);
  }

  @Override
  public void setHoldability(int holdability) throws SQLException
  {
    logAction("holdability ==> " + holdability);
    this.delegate.setHoldability(holdability);
  }

  @Override
  public int getHoldability() throws SQLException
  {
    return this.delegate.getHoldability();
  }

  @Override
  public Clob createClob() throws SQLException
  {
    log("create CLOB");
    return this.delegate.createClob();
  }

  @Override
  public Blob createBlob() throws SQLException
  {
    log("create BLOB");
    return this.delegate.createBlob();
  }

  @Override
  public NClob createNClob() throws SQLException
  {
    log("create NCLOB");
    return this.delegate.createNClob();
  }

  @Override
  public SQLXML createSQLXML() throws SQLException
  {
    log("create XMLTYPE");
    return this.delegate.createSQLXML();
  }

  @Override
  public boolean isValid(int timeout) throws SQLException
  {
    // Recorded on every call, so each validation check adds an entry to the queue and file.
    log("isValid");
    return this.delegate.isValid(timeout);
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException
  {
    // Only the method name is recorded, not the name or value being set.
    log("setClientInfo");
    this.delegate.setClientInfo(name, value);
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException
  {
    log("setClientInfo");
    this.delegate.setClientInfo(properties);
  }

  @Override
  public String getClientInfo(String name) throws SQLException
  {
    log("getClientInfo");
    return this.delegate.getClientInfo(name);
  }

  @Override
  public Properties getClientInfo() throws SQLException
  {
    log("getClientInfo");
    return this.delegate.getClientInfo();
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException
  {
    // The type name is included so different array and struct creations can be told apart in the
    // log.
    log("create ARRAY: " + typeName);
    return this.delegate.createArrayOf(typeName, elements);
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException
  {
    log("create STRUCT: " + typeName);
    return this.delegate.createStruct(typeName, attributes);
  }

  /**
   * From here on, the Oracle-specific methods forward straight to the delegate without recording
   * anything, except the commit overload that takes options.
   */
  @Override
  public Connection _getPC()
  {
    return this.delegate._getPC();
  }

  @Override
  public void applyConnectionAttributes(Properties props) throws SQLException
  {
    this.delegate.applyConnectionAttributes(props);
  }

  @Override
  public void commit(EnumSet<CommitOption> commitOptions) throws SQLException
  {
    // Mirrors commit(): the banner entry and lastCommitOrRollback are both set before the driver
    // commits with the given options.
    logAction("COMMIT");
    this.lastCommitOrRollback = new TimedLog("COMMIT");
    this.delegate.commit(commitOptions);
  }

  @Override
  public void archive(int mode, int flags, String name) throws SQLException
  {
    this.delegate.archive(mode, flags, name);
  }

  @Override
  public void close(int closeMode) throws SQLException
  {
    this.delegate.close(closeMode);
  }

  @Override
  public void close(Properties props) throws SQLException
  {
    this.delegate.close(props);
  }

  @Override
  public boolean getAutoClose() throws SQLException
  {
    return this.delegate.getAutoClose();
  }

  @Override
  public CallableStatement getCallWithKey(String key) throws SQLException
  {
    return this.delegate.getCallWithKey(key);
  }

  @Override
  public Properties getConnectionAttributes() throws SQLException
  {
    return this.delegate.getConnectionAttributes();
  }

  @Override
  public int getConnectionReleasePriority() throws SQLException
  {
    return this.delegate.getConnectionReleasePriority();
  }

  @Override
  public boolean getCreateStatementAsRefCursor()
  {
    return this.delegate.getCreateStatementAsRefCursor();
  }

  @Override
  public int getDefaultExecuteBatch()
  {
    return this.delegate.getDefaultExecuteBatch();
  }

  @Override
  public int getDefaultRowPrefetch()
  {
    return this.delegate.getDefaultRowPrefetch();
  }

  @Override
  public Object getDescriptor(String name)
  {
    return this.delegate.getDescriptor(name);
  }

  @Override
  public short getEndToEndECIDSequenceNumber() throws SQLException
  {
    return this.delegate.getEndToEndECIDSequenceNumber();
  }

  @Override
  public String[] getEndToEndMetrics() throws SQLException
  {
    return this.delegate.getEndToEndMetrics();
  }

  @Override
  public boolean getExplicitCachingEnabled() throws SQLException
  {
    return this.delegate.getExplicitCachingEnabled();
  }

  @Override
  public boolean getImplicitCachingEnabled() throws SQLException
  {
    return this.delegate.getImplicitCachingEnabled();
  }

  @Override
  public boolean getIncludeSynonyms()
  {
    return this.delegate.getIncludeSynonyms();
  }

  @Override
  public Object getJavaObject(String name) throws SQLException
  {
    return this.delegate.getJavaObject(name);
  }

  @Override
  public Properties getProperties()
  {
    return this.delegate.getProperties();
  }

  @Override
  public boolean getRemarksReporting()
  {
    return this.delegate.getRemarksReporting();
  }

  @Override
  public boolean getRestrictGetTables()
  {
    return this.delegate.getRestrictGetTables();
  }

  @Override
  public String getSQLType(Object obj) throws SQLException
  {
    return this.delegate.getSQLType(obj);
  }

  @Override
  public String getSessionTimeZone()
  {
    return this.delegate.getSessionTimeZone();
  }

  @Override
  public String getSessionTimeZoneOffset() throws SQLException
  {
    return this.delegate.getSessionTimeZoneOffset();
  }

  @Override
  public int getStatementCacheSize() throws SQLException
  {
    return this.delegate.getStatementCacheSize();
  }

  @Override
  public PreparedStatement getStatementWithKey(String key) throws SQLException
  {
    return this.delegate.getStatementWithKey(key);
  }

  @Override
  public int getStmtCacheSize()
  {
    return this.delegate.getStmtCacheSize();
  }

  @Override
  public short getStructAttrCsId() throws SQLException
  {
    return this.delegate.getStructAttrCsId();
  }

  @Override
  public Properties getUnMatchedConnectionAttributes() throws SQLException
  {
    return this.delegate.getUnMatchedConnectionAttributes();
  }

  @Override
  public String getUserName() throws SQLException
  {
    return this.delegate.getUserName();
  }

  @Override
  public String getCurrentSchema() throws SQLException
  {
    return this.delegate.getCurrentSchema();
  }

  @Override
  public boolean getUsingXAFlag()
  {
    return this.delegate.getUsingXAFlag();
  }

  @Override
  public boolean getXAErrorFlag()
  {
    return this.delegate.getXAErrorFlag();
  }

  @Override
  public int pingDatabase() throws SQLException
  {
    return this.delegate.pingDatabase();
  }

  @Override
  public boolean isLogicalConnection()
  {
    return this.delegate.isLogicalConnection();
  }

  @Override
  public boolean isProxySession()
  {
    return this.delegate.isProxySession();
  }

  @Override
  public void openProxySession(int proxyType, Properties props) throws SQLException
  {
    this.delegate.openProxySession(proxyType, props);
  }

  @Override
  public void oracleReleaseSavepoint(OracleSavepoint savepoint) throws SQLException
  {
    // Unlike setSavepoint, rollback and releaseSavepoint above, these Oracle savepoint calls are
    // not recorded.
    this.delegate.oracleReleaseSavepoint(savepoint);
  }

  @Override
  public void oracleRollback(OracleSavepoint savepoint) throws SQLException
  {
    this.delegate.oracleRollback(savepoint);
  }

  @Override
  public OracleSavepoint oracleSetSavepoint() throws SQLException
  {
    return this.delegate.oracleSetSavepoint();
  }

  @Override
  public OracleSavepoint oracleSetSavepoint(String name) throws SQLException
  {
    return this.delegate.oracleSetSavepoint(name);
  }

  @Override
  public oracle.jdbc.internal.OracleConnection physicalConnectionWithin()
  {
    return this.delegate.physicalConnectionWithin();
  }

  @Override
  public int pingDatabase(int timeout) throws SQLException
  {
    return this.delegate.pingDatabase(timeout);
  }

  @Override
  public CallableStatement prepareCallWithKey(String key) throws SQLException
  {
    return this.delegate.prepareCallWithKey(key);
  }

  @Override
  public PreparedStatement prepareStatementWithKey(String key) throws SQLException
  {
    return this.delegate.prepareStatementWithKey(key);
  }

  @Override
  public void purgeExplicitCache() throws SQLException
  {
    this.delegate.purgeExplicitCache();
  }

  @Override
  public void purgeImplicitCache() throws SQLException
  {
    this.delegate.purgeImplicitCache();
  }

  @Override
  public void putDescriptor(String name, Object descriptor) throws SQLException
  {
    this.delegate.putDescriptor(name, descriptor);
  }

  @Override
  public void registerConnectionCacheCallback(OracleConnectionCacheCallback callback, Object context, int flags)
      throws SQLException
  {
    this.delegate.registerConnectionCacheCallback(callback, context, flags);
  }

  @Override
  public void registerSQLType(String name, Class type) throws SQLException
  {
    this.delegate.registerSQLType(name, type);
  }

  @Override
  public void registerSQLType(String name, String typeName) throws SQLException
  {
    this.delegate.registerSQLType(name, typeName);
  }

  @Override
  public void registerTAFCallback(OracleOCIFailover callback, Object context) throws SQLException
  {
    this.delegate.registerTAFCallback(callback, context);
  }

  @Override
  public void setAutoClose(boolean autoClose) throws SQLException
  {
    this.delegate.setAutoClose(autoClose);
  }

  @Override
  public void setConnectionReleasePriority(int priority) throws SQLException
  {
    this.delegate.setConnectionReleasePriority(priority);
  }

  @Override
  public void setCreateStatementAsRefCursor(boolean refCursor)
  {
    this.delegate.setCreateStatementAsRefCursor(refCursor);
  }

  @Override
  public void setDefaultExecuteBatch(int size) throws SQLException
  {
    this.delegate.setDefaultExecuteBatch(size);
  }

  @Override
  public void setDefaultRowPrefetch(int rows) throws SQLException
  {
    this.delegate.setDefaultRowPrefetch(rows);
  }

  @Override
  public void setEndToEndMetrics(String[] metrics, short sequenceNumber) throws SQLException
  {
    this.delegate.setEndToEndMetrics(metrics, sequenceNumber);
  }

  @Override
  public void setExplicitCachingEnabled(boolean enabled) throws SQLException
  {
    this.delegate.setExplicitCachingEnabled(enabled);
  }

  @Override
  public void setImplicitCachingEnabled(boolean enabled) throws SQLException
  {
    this.delegate.setImplicitCachingEnabled(enabled);
  }

  @Override
  public void setIncludeSynonyms(boolean include)
  {
    this.delegate.setIncludeSynonyms(include);
  }

  @Override
  public void setPlsqlWarnings(String warnings) throws SQLException
  {
    this.delegate.setPlsqlWarnings(warnings);
  }

  public AQNotificationRegistration[] registerAQNotification(String[] names, Properties[] propertiesArray,
      Properties properties) throws SQLException
  {
    return new AQNotificationRegistration[0];
  }

  @Override
  public void unregisterAQNotification(AQNotificationRegistration aqNotificationRegistration) throws SQLException
  {
    this.delegate.unregisterAQNotification(aqNotificationRegistration);
  }

  @Override
  public AQMessage dequeue(String queueName, AQDequeueOptions aqDequeueOptions, byte[] msgId) throws SQLException
  {
    return this.delegate.dequeue(queueName, aqDequeueOptions, msgId);
  }

  @Override
  public AQMessage dequeue(String queueName, AQDequeueOptions aqDequeueOptions, String msgId) throws SQLException
  {
    return this.delegate.dequeue(queueName, aqDequeueOptions, msgId);
  }

  @Override
  public void enqueue(String queueName, AQEnqueueOptions aqEnqueueOptions, AQMessage aqMessage) throws SQLException
  {
    this.delegate.enqueue(queueName, aqEnqueueOptions, aqMessage);
  }

  @Override
  public DatabaseChangeRegistration registerDatabaseChangeNotification(Properties properties) throws SQLException
  {
    return this.delegate.registerDatabaseChangeNotification(properties);
  }

  @Override
  public DatabaseChangeRegistration getDatabaseChangeRegistration(int registrationId) throws SQLException
  {
    return this.delegate.getDatabaseChangeRegistration(registrationId);
  }

  @Override
  public void unregisterDatabaseChangeNotification(DatabaseChangeRegistration databaseChangeRegistration)
      throws SQLException
  {
    this.delegate.unregisterDatabaseChangeNotification(databaseChangeRegistration);
  }

  @Override
  public void unregisterDatabaseChangeNotification(int registrationId, String name, int options) throws SQLException
  {
    this.delegate.unregisterDatabaseChangeNotification(registrationId, name, options);
  }

  @Override
  public void unregisterDatabaseChangeNotification(int registrationId) throws SQLException
  {
    this.delegate.unregisterDatabaseChangeNotification(registrationId);
  }

  @Override
  public void unregisterDatabaseChangeNotification(long registrationId, String name) throws SQLException
  {
    this.delegate.unregisterDatabaseChangeNotification(registrationId, name);
  }

  @Override
  public ARRAY createARRAY(String typeName, Object elements) throws SQLException
  {
    return this.delegate.createARRAY(typeName, elements);
  }

  @Override
  public java.sql.Array createOracleArray(String typeName, Object elements) throws SQLException
  {
    return this.delegate.createOracleArray(typeName, elements);
  }

  @Override
  public BINARY_DOUBLE createBINARY_DOUBLE(double value) throws SQLException
  {
    return this.delegate.createBINARY_DOUBLE(value);
  }

  @Override
  public BINARY_FLOAT createBINARY_FLOAT(float value) throws SQLException
  {
    return this.delegate.createBINARY_FLOAT(value);
  }

  @Override
  public DATE createDATE(Date date) throws SQLException
  {
    return this.delegate.createDATE(date);
  }

  @Override
  public DATE createDATE(Time time) throws SQLException
  {
    return this.delegate.createDATE(time);
  }

  @Override
  public DATE createDATE(Timestamp timestamp) throws SQLException
  {
    return this.delegate.createDATE(timestamp);
  }

  @Override
  public DATE createDATE(Date date, Calendar calendar) throws SQLException
  {
    return this.delegate.createDATE(date, calendar);
  }

  @Override
  public DATE createDATE(Time time, Calendar calendar) throws SQLException
  {
    return this.delegate.createDATE(time, calendar);
  }

  @Override
  public DATE createDATE(Timestamp timestamp, Calendar calendar) throws SQLException
  {
    return this.delegate.createDATE(timestamp, calendar);
  }

  @Override
  public DATE createDATE(String value) throws SQLException
  {
    return this.delegate.createDATE(value);
  }

  @Override
  public INTERVALDS createINTERVALDS(String value) throws SQLException
  {
    return this.delegate.createINTERVALDS(value);
  }

  @Override
  public INTERVALYM createINTERVALYM(String value) throws SQLException
  {
    return this.delegate.createINTERVALYM(value);
  }

  @Override
  public NUMBER createNUMBER(boolean value) throws SQLException
  {
    return this.delegate.createNUMBER(value);
  }

  @Override
  public NUMBER createNUMBER(byte value) throws SQLException
  {
    return this.delegate.createNUMBER(value);
  }

  @Override
  public NUMBER createNUMBER(short value) throws SQLException
  {
    return this.delegate.createNUMBER(value);
  }

  @Override
  public NUMBER createNUMBER(int value) throws SQLException
  {
    return this.delegate.createNUMBER(value);
  }

  @Override
  public NUMBER createNUMBER(long value) throws SQLException
  {
    return this.delegate.createNUMBER(value);
  }

  @Override
  public NUMBER createNUMBER(float value) throws SQLException
  {
    return this.delegate.createNUMBER(value);
  }

  @Override
  public NUMBER createNUMBER(double value) throws SQLException
  {
    return this.delegate.createNUMBER(value);
  }

  @Override
  public NUMBER createNUMBER(BigDecimal bigDecimal) throws SQLException
  {
    return this.delegate.createNUMBER(bigDecimal);
  }

  @Override
  public NUMBER createNUMBER(BigInteger bigInteger) throws SQLException
  {
    return this.delegate.createNUMBER(bigInteger);
  }

  @Override
  public NUMBER createNUMBER(String value, int radix) throws SQLException
  {
    return this.delegate.createNUMBER(value, radix);
  }

  @Override
  public TIMESTAMP createTIMESTAMP(Date date) throws SQLException
  {
    return this.delegate.createTIMESTAMP(date);
  }

  @Override
  public TIMESTAMP createTIMESTAMP(DATE date) throws SQLException
  {
    return this.delegate.createTIMESTAMP(date);
  }

  @Override
  public TIMESTAMP createTIMESTAMP(Time time) throws SQLException
  {
    return this.delegate.createTIMESTAMP(time);
  }

  @Override
  public TIMESTAMP createTIMESTAMP(Timestamp timestamp) throws SQLException
  {
    return this.delegate.createTIMESTAMP(timestamp);
  }

  @Override
  public TIMESTAMP createTIMESTAMP(String value) throws SQLException
  {
    return this.delegate.createTIMESTAMP(value);
  }

  @Override
  public TIMESTAMPTZ createTIMESTAMPTZ(Date date) throws SQLException
  {
    return this.delegate.createTIMESTAMPTZ(date);
  }

  @Override
  public TIMESTAMPTZ createTIMESTAMPTZ(Date date, Calendar calendar) throws SQLException
  {
    return this.delegate.createTIMESTAMPTZ(date, calendar);
  }

  @Override
  public TIMESTAMPTZ createTIMESTAMPTZ(Time time) throws SQLException
  {
    return this.delegate.createTIMESTAMPTZ(time);
  }

  @Override
  public TIMESTAMPTZ createTIMESTAMPTZ(Time time, Calendar calendar) throws SQLException
  {
    return this.delegate.createTIMESTAMPTZ(time, calendar);
  }

  @Override
  public TIMESTAMPTZ createTIMESTAMPTZ(Timestamp timestamp) throws SQLException
  {
    return this.delegate.createTIMESTAMPTZ(timestamp);
  }

  @Override
  public TIMESTAMPTZ createTIMESTAMPTZ(Timestamp timestamp, Calendar calendar) throws SQLException
  {
    return this.delegate.createTIMESTAMPTZ(timestamp, calendar);
  }

  @Override
  public TIMESTAMPTZ createTIMESTAMPTZ(String value) throws SQLException
  {
    return this.delegate.createTIMESTAMPTZ(value);
  }

  @Override
  public TIMESTAMPTZ createTIMESTAMPTZ(String value, Calendar calendar) throws SQLException
  {
    return this.delegate.createTIMESTAMPTZ(value, calendar);
  }

  @Override
  public TIMESTAMPTZ createTIMESTAMPTZ(DATE date) throws SQLException
  {
    return this.delegate.createTIMESTAMPTZ(date);
  }

  @Override
  public TIMESTAMPLTZ createTIMESTAMPLTZ(Date date, Calendar calendar) throws SQLException
  {
    return this.delegate.createTIMESTAMPLTZ(date, calendar);
  }

  @Override
  public TIMESTAMPLTZ createTIMESTAMPLTZ(Time time, Calendar calendar) throws SQLException
  {
    return this.delegate.createTIMESTAMPLTZ(time, calendar);
  }

  @Override
  public TIMESTAMPLTZ createTIMESTAMPLTZ(Timestamp timestamp, Calendar calendar) throws SQLException
  {
    return this.delegate.createTIMESTAMPLTZ(timestamp, calendar);
  }

  @Override
  public TIMESTAMPLTZ createTIMESTAMPLTZ(String value, Calendar calendar) throws SQLException
  {
    return this.delegate.createTIMESTAMPLTZ(value, calendar);
  }

  @Override
  public TIMESTAMPLTZ createTIMESTAMPLTZ(DATE date, Calendar calendar) throws SQLException
  {
    return this.delegate.createTIMESTAMPLTZ(date, calendar);
  }

  /**
   * cancel and abort forward without any entry, so they never show up in the activity records.
   */
  @Override
  public void cancel() throws SQLException
  {
    this.delegate.cancel();
  }

  @Override
  public void abort() throws SQLException
  {
    this.delegate.abort();
  }

  @Override
  public TypeDescriptor[] getAllTypeDescriptorsInCurrentSchema() throws SQLException
  {
    return this.delegate.getAllTypeDescriptorsInCurrentSchema();
  }

  @Override
  public TypeDescriptor[] getTypeDescriptorsFromListInCurrentSchema(String[] names) throws SQLException
  {
    return this.delegate.getTypeDescriptorsFromListInCurrentSchema(names);
  }

  @Override
  public TypeDescriptor[] getTypeDescriptorsFromList(String[][] names) throws SQLException
  {
    return this.delegate.getTypeDescriptorsFromList(names);
  }

  @Override
  public String getDataIntegrityAlgorithmName() throws SQLException
  {
    return this.delegate.getDataIntegrityAlgorithmName();
  }

  @Override
  public String getEncryptionAlgorithmName() throws SQLException
  {
    return this.delegate.getEncryptionAlgorithmName();
  }

  @Override
  public String getAuthenticationAdaptorName() throws SQLException
  {
    return this.delegate.getAuthenticationAdaptorName();
  }

  @Override
  public boolean isUsable()
  {
    return this.delegate.isUsable();
  }

  @Override
  public void setDefaultTimeZone(TimeZone timeZone) throws SQLException
  {
    this.delegate.setDefaultTimeZone(timeZone);
  }

  @Override
  public TimeZone getDefaultTimeZone() throws SQLException
  {
    return this.delegate.getDefaultTimeZone();
  }

  @Override
  public void setApplicationContext(String namespace, String attribute, String value) throws SQLException
  {
    this.delegate.setApplicationContext(namespace, attribute, value);
  }

  @Override
  public void clearAllApplicationContext(String namespace) throws SQLException
  {
    this.delegate.clearAllApplicationContext(namespace);
  }

  @Override
  public void setRemarksReporting(boolean reporting)
  {
    this.delegate.setRemarksReporting(reporting);
  }

  @Override
  public void setRestrictGetTables(boolean restrict)
  {
    this.delegate.setRestrictGetTables(restrict);
  }

  @Override
  public void setSessionTimeZone(String timeZone) throws SQLException
  {
    this.delegate.setSessionTimeZone(timeZone);
  }

  @Override
  public void setStatementCacheSize(int size) throws SQLException
  {
    this.delegate.setStatementCacheSize(size);
  }

  @Override
  public void setStmtCacheSize(int size, boolean flag) throws SQLException
  {
    this.delegate.setStmtCacheSize(size, flag);
  }

  /**
   * Not an interface override; it forwards the single-argument cache size to the driver's
   * setStatementCacheSize.
   */
  public void setStmtCacheSize(int size) throws SQLException
  {
    this.delegate.setStatementCacheSize(size);
  }

  @Override
  public void setUsingXAFlag(boolean usingXA)
  {
    this.delegate.setUsingXAFlag(usingXA);
  }

  @Override
  public void setWrapper(OracleConnection wrapper)
  {
    this.delegate.setWrapper(wrapper);
  }

  @Override
  public void setXAErrorFlag(boolean error)
  {
    this.delegate.setXAErrorFlag(error);
  }

  @Override
  public void shutdown(DatabaseShutdownMode databaseShutdownMode) throws SQLException
  {
    this.delegate.shutdown(databaseShutdownMode);
  }

  @Override
  public void startup(String name, int mode) throws SQLException
  {
    this.delegate.startup(name, mode);
  }

  @Override
  public void startup(DatabaseStartupMode databaseStartupMode) throws SQLException
  {
    this.delegate.startup(databaseStartupMode);
  }

  @Override
  public OracleConnection unwrap()
  {
    // Like unwrap(Class), returns whatever the driver returns, never this wrapper.
    return this.delegate.unwrap();
  }

  @Override
  public int getNetworkTimeout() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("Not supported yet");
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("Not supported yet");
  }

  @Override
  public void setSchema(String schema) throws SQLException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public String getSchema() throws SQLException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void abort(Executor executor) throws SQLException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Null until the first commit or non-savepoint rollback made through this wrapper.
   */
  public TimedLog getLastCommitOrRollback()
  {
    return this.lastCommitOrRollback;
  }

  /**
   * Never null once the constructor has finished, because the constructor records OPEN.
   */
  public TimedLog getLastActivity()
  {
    return this.lastActivity;
  }

  public List<TimedLog> getAllActivity()
  {
    // Copies under the queue lock, so the caller can iterate the result while other threads keep
    // logging. The list is empty if the queue flag was off for every call.
    synchronized (this.timedLogQueue)
    {
      return new ArrayList<TimedLog>(this.timedLogQueue);
    }
  }
}
