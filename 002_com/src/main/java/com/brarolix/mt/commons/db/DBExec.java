package com.brarolix.mt.commons.db;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * DB executer that can also caches parsed SQL's into prepared statements: facilitates
 * implementation of error-resilient execution.
 * Close() should be called because otherwise cached prepared statements will hang around
 * until the connection is closed.
 * <p>
 * If dry_run is specified, statements are not executed by this class;
 * executeUpdate then reports one affected row.
 * Statement execution and caching methods are synchronized.
 * However, synchronization does not apply to return classes; hence, synchronization
 * on, for example result set will still not ensure thread safety.
 * <p>
 * Note that connection closure does not release this instance for gc.
 * Instead, set the relevant formal parameter to null.
 */
public class DBExec {

  /**
   * Read once when the class loads, through Boolean.getBoolean, so only a property value of "true"
   * (any case) turns it on.
   */
  private final static boolean DRY_RUN = Boolean.getBoolean("dry_run");

  private final Logger log;
  private Connection conn;
  /**
   * Created lazily the first time a statement is cached.
   */
  private Map cache; // value is PreparedStatement
  /**
   * Depth of nested enterCacheMode calls. Statements are cached only while it is above zero.
   */
  private int level;
  /**
   * Seconds. It is applied only when a statement is first prepared and only if greater than zero,
   * so statements already cached keep their earlier timeout.
   */
  private int timeout;
  private boolean errOnNoRowsAffected = false;
  public static final String NO_ROWS_AFFECTED = "NO_ROWS_AFFECTED";
  /**
   * When false, no SQL, COMMIT or ROLLBACK debug lines are written.
   */
  private volatile boolean canDebug = true;

  public DBExec(Connection conn, Logger log) {
    this.conn = conn;
    this.log = log;
  }

  public void setExecTimeout(int sec) {
    timeout = sec;
  }
  public int getExecTimeout() {
    return timeout;
  }
  public void setErrOnNoRowsAffected(boolean b) {
    errOnNoRowsAffected = b;
  }
  public void setCanDebug(boolean canDebug) {
    this.canDebug = canDebug;
  }

  // Does not null out reference to this instance
  public synchronized void close() {
    // A second call returns at once.
    if (conn == null)
      return;
    // Cached statements are closed before the connection itself.
    clear();
    log.debug("Closing connection");
    if (!DRY_RUN)
      DBUtils.closeConnection(conn);
    conn = null;
  }
  public boolean isClosed() {
    return conn == null;
  }

  /**
   * Closes the connection at garbage collection if close was never called.
   */
  protected void finalize() {
    close();
  }

  public final Connection getConnection() {
    return conn;
  }

  //////////////////////////////////////////////////////////////
  // Transaction methods
  //////////////////////////////////////////////////////////////

  public void commit() throws SQLException {
    if (canDebug)
      log.debug("COMMIT");
    if (!DRY_RUN)
      conn.commit();
  }
  public void rollback() throws SQLException {
    if (canDebug)
      log.debug("ROLLBACK");
    if (!DRY_RUN)
      conn.rollback();
  }

  //////////////////////////////////////////////////////////////
  // Caching
  //////////////////////////////////////////////////////////////

  public synchronized void enterCacheMode() {
    // Each enter needs a matching leave before the cache is cleared.
    level++;
  }
  public synchronized void leaveCacheMode() {
    // An extra leave at depth zero cannot go negative, and it still clears the cache.
    if (level > 0)
      level--;
    if (level == 0)
      clear();
  }
  public boolean isInCacheMode() {
    return level > 0;
  }

  /**
   * Closes each cached statement, empties the map and resets the depth to zero. A close therefore
   * also ends cache mode.
   */
  private synchronized void clear() {
    if (cache == null)
      return;
    log.debug("Clearing cache");
    for (java.util.Iterator i = cache.values().iterator(); i.hasNext();)
      if (!DRY_RUN)
        DBUtils.closeStatement((Statement) i.next());
    cache.clear();
    level = 0;
  }

  //////////////////////////////////////////////////////////////
  // Bind argument lists utils
  //////////////////////////////////////////////////////////////

  // replaces null scalar column values by appropriate (static) obj
  public static final Object numberNVL(Object o) {
    // Maps null to NUMBER_NULL, so setValue binds a NUMERIC null instead of the VARCHAR null it
    // uses for a plain null.
    return o == null ? DBColumn.NUMBER_NULL : o;
  }
  public static final Object dateNVL(Object o) {
    return o == null ? DBColumn.DATE_NULL : o;
  }

  //////////////////////////////////////////////////////////////
  // SQL executers
  //////////////////////////////////////////////////////////////

  public final synchronized ResultSet executeQuery(String sql, Object[] args) throws SQLException {
    // The statement is left open here. In dry run the returned proxy yields no rows.
    PreparedStatement stmt = prepareToExecute(sql, args);
    return DRY_RUN ? EMPTY_RESULT_SET : stmt.executeQuery();
  }

  // @return 1 if dry_run, actual rows affected otherwise
  public final synchronized int executeUpdate(String sql, Object[] args) throws SQLException {
    // In dry run nothing executes and the reported count is 1.
    PreparedStatement stmt = prepareToExecute(sql, args);
    if (DRY_RUN)
      return 1;
    try {
      int i = stmt.executeUpdate();
      // The SQLState NO_ROWS_AFFECTED lets callers tell this case apart from driver errors.
      if (errOnNoRowsAffected && i == 0)
        throw new SQLException("DML did not affected any rows and errOnNoRowsAffected is set",
          NO_ROWS_AFFECTED);
      return i;
    }
    finally {
      // Inside cache mode the statement stays open for reuse; outside it, it is closed after every
      // update, even when that update fails.
      if (level == 0)
        DBUtils.closeStatement(stmt);
    }
  }

  private final synchronized PreparedStatement prepareToExecute(String sql, Object[] args) throws SQLException {
    // Each ? outside single quotes is replaced by the next argument, so "SET a=? WHERE b='?'" with
    // {5} logs "SET a=5 WHERE b='?'". args must hold one element per unquoted placeholder.
    if (canDebug && log.isDebugEnabled()) {
      StringBuffer msg = new StringBuffer();
      // placeholders inside quoted literals are not bind arguments
      boolean inQuotes = false;
      for (int i = 0, j = 0; i < sql.length(); i++) {
        // A doubled quote '' flips the state twice, so escaped quotes inside literals keep the
        // tracking right.
        if (sql.charAt(i) == '\'')
          inQuotes = !inQuotes;
        if (sql.charAt(i) == '?' && !inQuotes)
          insertDebugValue(msg, args[j++], msg.length());
        else
          msg.append(sql.charAt(i));
      }
      log.debug(msg);
    }
    // Returns null after logging, and callers check DRY_RUN before using the statement.
    if (DRY_RUN)
      return null;
    PreparedStatement stmt = prepareStatement(sql);
    try {
      // A null args binds nothing. JDBC parameter indexes start at 1.
      for (int i = 0; args != null && i < args.length; i++)
        setValue(stmt, i + 1, args[i]);
      return stmt;
    }
    catch (SQLException e) {
      // A cached statement stays in the map after a failed bind, and only an uncached one is
      // closed.
      if (level == 0)
        DBUtils.closeStatement(stmt);
      throw e;
    }
  }

  private final synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
    PreparedStatement stmt = null;
    // Lookup is by exact SQL text, so text that differs only in whitespace is prepared and cached
    // separately.
    if (cache != null)
      stmt = (PreparedStatement) cache.get(sql);
    if (stmt == null) {
      stmt = conn.prepareStatement(sql);
      if (timeout > 0)
        stmt.setQueryTimeout(timeout);
      // Outside cache mode the statement is not stored, and the caller must close it.
      if (level > 0) { // cache
        if (cache == null)
          cache = new HashMap();
        cache.put(sql, stmt);
      }
    }
    return stmt;
  }

  private final void setValue(PreparedStatement stmt, int ind, Object val) throws SQLException {
    // The typed nulls are tested first. Integer wrappers are widened to long, a StringBuffer is
    // streamed with its length, and a plain null binds as a VARCHAR null.
    if (DBColumn.DATE_NULL.equals(val))
      stmt.setNull(ind, Types.TIMESTAMP);
    else if (DBColumn.NUMBER_NULL.equals(val))
      stmt.setNull(ind, Types.NUMERIC);
    else if (val instanceof Long || val instanceof Integer || val instanceof Short || val instanceof Byte)
      stmt.setLong(ind, ((Number) val).longValue());
    else if (val instanceof Float || val instanceof Double)
      stmt.setDouble(ind, ((Number) val).doubleValue());
    else if (val instanceof StringBuffer) {
      StringBuffer sb = (StringBuffer) val;
      stmt.setCharacterStream(ind, new StringReader(sb.toString()), sb.length());
    }
    else if (val instanceof String)
      stmt.setObject(ind, val, Types.VARCHAR);
    else if (val instanceof java.sql.Clob)
      stmt.setClob(ind, (java.sql.Clob) val);
    else if (val != null)
      stmt.setObject(ind, val);
    else
      stmt.setNull(ind, Types.VARCHAR);
  }

 // use in "debug" mode
  private final java.text.DateFormat df =
    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
  /**
   * Oracle-style TO_DATE mask that matches the df pattern, so a logged date can be pasted back as
   * SQL.
   */
  private static final String SQL_DATE_FORMAT = "'YYYY-MM-DD HH24:MI'";
  private static final int MAX_DEBUG_STRING_LENGTH = 200;
  // @return len inserted
  private final int insertDebugValue(StringBuffer msg, Object val, int offset) {
    // Returns the number of characters inserted at offset. prepareToExecute passes msg.length(),
    // so each insert acts as an append.
    int len = 0;
    if (val == null || DBColumn.DATE_NULL.equals(val) || DBColumn.NUMBER_NULL.equals(val)) {
      msg.insert(offset, "NULL");
      len = "NULL".length();
    }
    else if (val instanceof String || val instanceof StringBuffer) {
      msg.insert(offset + len++, '\'');
      String temp = val.toString();
      // Text up to 203 characters is shown whole. A 204-character string shows its first 200
      // characters plus "...".
      if (temp.length() > MAX_DEBUG_STRING_LENGTH + 3)
        temp = temp.substring(0, MAX_DEBUG_STRING_LENGTH) + "...";
      msg.insert(offset + len, temp);
      len += temp.length();
      msg.insert(offset + len++, '\'');
    }
    else if (val instanceof java.util.Date) {
      String temp = "TO_DATE('";
      msg.insert(offset, temp);
      len += temp.length();
      // SimpleDateFormat is not thread-safe, so the shared df is locked while formatting.
      synchronized (df) {
        temp = df.format((java.util.Date) val);
      }
      msg.insert(offset + len, temp);
      len += temp.length();
      msg.insert(offset + len, "',");
      len += 2;
      msg.insert(offset + len, SQL_DATE_FORMAT);
      len += SQL_DATE_FORMAT.length();
      msg.insert(offset + len++, ')');
    }
    else if (val instanceof Object[]) {
      // An array shows only its length, for example [3].
      msg.insert(offset + len++, '[');
      String temp = String.valueOf(java.lang.reflect.Array.getLength(val));
      msg.insert(offset + len, temp);
      len += temp.length();
      msg.insert(offset + len++, ']');
    }
    else if (val instanceof Clob) {
      try {
        Reader in = ((Clob) val).getCharacterStream();
        StringBuffer sb = new StringBuffer(MAX_DEBUG_STRING_LENGTH + 3);
        int ch;
        // Reads at most 200 characters. If the loop stops at the limit, the character just read is
        // not -1 and "..." is added. A Clob of exactly 200 characters reads -1 next and gets no
        // suffix.
        while ((ch = in.read()) > -1 && sb.length() < MAX_DEBUG_STRING_LENGTH)
          sb.append((char) ch);
        if (ch > -1)
          sb.append("...");
        String temp = sb.toString();
        msg.insert(offset + len++, '\'');
        msg.insert(offset + len, temp);
        len += temp.length();
        msg.insert(offset + len++, '\'');
      } catch (Exception e) {
        // A read failure logs <ERR> in place of the value instead of aborting the statement.
        msg.insert(offset, "<ERR>"); len = "<ERR>".length();
      }
    }
    else {
      String temp = val.toString();
      msg.insert(offset, temp);
      len += temp.length();
    }
    return len;
  }

  //////////////////////////////////////////////////////////////
  // Misc
  //////////////////////////////////////////////////////////////

  private static final ResultSet EMPTY_RESULT_SET =
    (ResultSet) java.lang.reflect.Proxy.newProxyInstance(
    DBExec.class.getClassLoader(),
    new Class[] {ResultSet.class},
    new java.lang.reflect.InvocationHandler() {
      // boolean methods such as next() return false, so a loop over this result set ends at once.
      // Methods that return objects give null.
      public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
        Class ret = method.getReturnType();
        if (ret.isPrimitive())
          if (ret == boolean.class)
            return Boolean.FALSE;
          else
            return new Integer(0);
        else
          return null;
      }
    });

  // close result set one time each taking cacheing into account 
  public void closeResultSet(ResultSet rs) {
    // Passes whether cache mode is off, so closing behaves differently while statements are
    // cached.
    DBUtils.closeResultSet(rs, level == 0);
  }

} // DBExec
