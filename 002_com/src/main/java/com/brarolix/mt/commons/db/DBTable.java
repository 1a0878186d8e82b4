package com.brarolix.mt.commons.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Represents a database table structure and provides utilities for SQL generation.
 *
 *
 */
public class DBTable implements DBTableIntf {

  /**
   * Nullable character key columns are compared as NVL(col,CHR(255))=NVL(?,CHR(255)). This lets a
   * stored NULL match a bound NULL, which a plain = never does.
   */
  private static final String NVL_PREFIX = "NVL(";
  private static final String NVL_SUFFIX = ",CHR(255))";
  public final DBInfo db;
  public final String name;
  public final String fullName;
  /**
   * After setUniqCons, the first uniqCnt entries are the key columns and the rest follow. The SQL
   * builders and getArgs depend on this order.
   */
  private final DBColumn[] columns;
  private int uniqCnt;

  public DBTable(DBInfo db, String name, DatabaseMetaData dbMetaData) throws SQLException {
    this.db = db;
    this.name = name;
    // Used only in messages and toString; generated SQL uses the bare name.
    this.fullName = (db.masterSchema == null ? "" : db.masterSchema.toLowerCase()+'.') + name.toUpperCase();
    ResultSet rs = null;
    try {
      rs = dbMetaData.getColumns(null, db.masterSchema, name, null);
      List data = new ArrayList();
      while (rs.next())
        data.add(new DBColumn(rs));
      // A table with no visible columns fails here instead of producing empty SQL later.
      if (data.isEmpty())
        throw new SQLException("No column data for table " + fullName);
      columns = (DBColumn[]) data.toArray(new DBColumn[data.size()]);
    } finally {
      DBUtils.closeResultSet(rs);
    }
  }

  public String getName() {
    return name;
  }

  public DBColumn getColumn(int index) {
    return columns[index];
  }

  public DBColumn getColumn(String name) {
    DBColumn col = null;
    for (int i = 0; i < columns.length; i++)
      if (columns[i].name.equalsIgnoreCase(name)) {
        col = columns[i];
        break;
      }
    if (col == null) noSuchColumnError(name);
    return col;
  }

  /**
   * Sets unique constraint column names.
   * @param uniqConsCols names of all unique constraint columns in any order
   * @throws NoSuchElementException if at least one column doesn't exist in this table
   */
  public void setUniqCons(Iterator uniqConsCols) {
    while (uniqConsCols.hasNext()) {
      String col = (String) uniqConsCols.next();
      int i;
      for (i = 0; i < columns.length; i++)
        if (columns[i].name.equalsIgnoreCase(col))
          break;
      if (i == columns.length) noSuchColumnError(col);
      // Swap the found column into slot uniqCnt to grow the key prefix. Example: columns A,B,C,D
      // with keys C then A become C,B,A,D and then C,A,B,D, with uniqCnt 2.
      DBColumn dbCol = columns[uniqCnt];
      columns[uniqCnt++] = columns[i];
      columns[i] = dbCol;
    }
  }

  /**
   * Loads primary key or unique constraint information from DB. This information is required to be
   * successfully loaded before any other methods that generate SQL statements are called.
   * @param dbMetaData database meta data
   * @param consName constraint name. If null, it's assumed that we're looking for primary key.
   * @throws SQLException for database errors, or if constraint was not found
   */
  public void loadDBCons(DatabaseMetaData dbMetaData, String consName) throws SQLException {
    ResultSet rs = (consName == null
        ? dbMetaData.getPrimaryKeys(null, db.masterSchema, name)
        : dbMetaData.getIndexInfo(null, db.masterSchema, name, true, false));
    try {
      List list = new ArrayList();
      while (rs.next()) {
        // The short-circuit keeps INDEX_NAME from being read on primary key rows. The index name
        // match is case-sensitive.
        if (consName == null || consName.equals(rs.getString("INDEX_NAME")))
          list.add(rs.getString("COLUMN_NAME"));
      }
      if (list.isEmpty())
        throw new SQLException((consName == null
          ? "Primary key"
          : "Unique index "+consName) + " for table " + this
          + " not found");
      setUniqCons(list.iterator());
    } finally {
      DBUtils.closeResultSet(rs);
    }
  }

  /**
   * Creates an SQL statement for inserting a row into this table.
   */
  public String createInsertSQL() {
    StringBuffer sb = new StringBuffer(200);
    // Column names and placeholders follow the current column order, so getAllArgs binds in the
    // same order.
    sb.append("INSERT INTO ").append(name).append(" (");
    for (int i = 0; i < columns.length; i++)
      sb.append(columns[i].name).append(i < columns.length-1 ? ", " : "");
    sb.append(") VALUES (");
    for (int i = 0; i < columns.length; i++)
      sb.append('?').append(i < columns.length-1 ? ", " : ")");
    return sb.toString();
  }

  public String createUpdateSQL() {
    if (!hasUniqueConstraint())
      throw new UnsupportedOperationException("No unique constrains for table " + this);
    StringBuffer sb = new StringBuffer(200);
    sb.append("UPDATE ").append(name).append(" SET ");
    // Key columns are left out of SET and bound last, in WHERE, matching getUpdateArgs.
    for (int i = uniqCnt; i < columns.length; i++)
      sb.append(columns[i].name).append("=?").append(i < columns.length-1 ? ", " : "");
    return appendWhere(sb).toString();
  }

  /**
   * Used to check if a row breaks unique constraint
   * @throws UnsupportedOperationException if no unique constraint
   */
  public String createCheckUniqSQL() {
    if (!hasUniqueConstraint())
      throw new UnsupportedOperationException("No unique constrains for table " + this);
    StringBuffer sb = new StringBuffer(100);
    sb.append("SELECT 1 FROM ").append(name);
    return appendWhere(sb).toString();
  }

  private StringBuffer appendWhere(StringBuffer sb) {
    sb.append(" WHERE ");
    for (int i = 0; i < uniqCnt; i++) {
      String prefix = "", suffix = "";
      if (columns[i].isNullable && columns[i].isCharacter()) {
        prefix = NVL_PREFIX;
        suffix = NVL_SUFFIX;
      }
      sb.append(prefix).append(columns[i].name).append(suffix).append('=').append(prefix).append('?')
        .append(suffix).append(i < uniqCnt-1 ? " AND " : "");
    }
    return sb;
  }


  public boolean hasUniqueConstraint() {
    return uniqCnt > 0;
  }

  private Object[] getArgs(Map args, int start, int end) {
    Object[] arr = new Object[end-start];
    for (int i = start; i < end; i++) {
      Object val = args.get(columns[i]);
      // A missing or null map value is replaced by the column's null value.
      arr[i-start] = val != null ? val : columns[i].getNullValue();
    }
    return arr;
  }

  public Object[] getPKArgs(Map args) {
    return getArgs(args, 0, uniqCnt);
  }

  public Object[] getAllArgs(Map args) {
    return getArgs(args, 0, columns.length);
  }

  public Object[] getNonPKArgs(Map args) {
    return getArgs(args, uniqCnt, columns.length);
  }


  /**
   * Returns an array of bind variables for executing a statement created by createUpdateSQL
   */
  public Object[] getUpdateArgs(Map args) {
    // Non-key values fill the first columns.length-uniqCnt slots and key values fill the last
    // uniqCnt, in createUpdateSQL placeholder order. Example: with 5 columns and 2 keys, 3 SET
    // values come first, then 2 WHERE values.
    Object[] res = new Object[columns.length];
    Object[] nonPK = getNonPKArgs(args);
    for (int i = 0; i < nonPK.length; i++)
      res[i] = nonPK[i];
    Object[] pk = getPKArgs(args);
    for (int i = columns.length-uniqCnt; i < columns.length; i++)
      res[i] = pk[i-columns.length+uniqCnt];
    return res;
  }

  public String toString() {
    return '(' + fullName + ',' + Arrays.asList(columns) + ',' + uniqCnt + ')';
  }

  private void noSuchColumnError(String name) {
    throw new NoSuchElementException("table " + this + " does't have column " + name);
  }

}
