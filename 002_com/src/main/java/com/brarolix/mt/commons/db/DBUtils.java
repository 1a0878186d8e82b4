package com.brarolix.mt.commons.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This a collection of static methods to make JDBC easier to use.
 *
 *
 */
public class DBUtils {

  /**
   * Utility to close a result set.
   *
   * @param rs result set to be closed
   */
  public static void closeResultSet(ResultSet rs) {
    // Also closes the statement that owns the result set.
    closeResultSet(rs, true);
  }

  public static void closeResultSet(ResultSet rs, boolean closeStmtToo) {
    try {
      // SQLExceptions from closing are ignored, so callers can use this in finally blocks.
      if (rs != null)
        try {
          // Closing happens while holding the connection's monitor, so other code that locks the
          // same connection is not interleaved. A missing statement or connection falls back to an
          // unlocked close. The statement is taken first: a closed result set no longer gives it.
          Statement stmt = rs.getStatement();
          synchronized (stmt.getConnection()) {
            rs.close();
            if (closeStmtToo)
              closeStatement(stmt);
          }
        } catch (NullPointerException e) {
          // no statement or connection to lock on
          rs.close();
        }
    } catch (SQLException e) {
      /* ignore */
    }

  }

  /**
   * Utility to close a database connection.
   * @param conn connection to be closed
   */
  public static void closeConnection(Connection conn) {
    if (conn != null)
      try {
        conn.close();
      } catch (SQLException e) {
        /* ignore */
      }
  }

 /**
   * Utility to close a statement.
   *
   * @param stmt statement to be closed
   */
  public static void closeStatement(Statement stmt) {
    try {
      if (stmt != null)
        try {
          // Uses the same locking as closeResultSet; a null connection falls back to an unlocked
          // close.
          synchronized (stmt.getConnection()) {
            stmt.close();
          }
        } catch (NullPointerException e) {
          // no connection to lock on
          stmt.close();
        }
    } catch (SQLException e) {
      /* ignore */
    }
  }

  /**
   * Converts a long returned from result set to a Long object.
   * @param rs result set
   * @param colName column's name
   */
  public static Long toLong(ResultSet rs, String colName) throws SQLException {
    long val = rs.getLong(colName);
    // wasNull must follow the get call; it maps SQL NULL to null instead of 0.
    return rs.wasNull() ? null : Long.valueOf(val);
  }


  /**
   * Converts an int returned from result set to an Integer object.
   * @param rs result set
   * @param colName column's name
   */
  public static Integer toInt(ResultSet rs, String colName) throws SQLException {
    int val = rs.getInt(colName);
    return rs.wasNull() ? null : Integer.valueOf(val);
  }


  /**
   * Returns the default only when the boxed value is null.
   */
  public static long nvl(Long lvalue, long value) {
    return lvalue == null ? value : lvalue.longValue();
  }

  public static int nvl(Integer ivalue, int value) {
    return ivalue == null ? value : ivalue.intValue();
  }

  private DBUtils() {}

}
