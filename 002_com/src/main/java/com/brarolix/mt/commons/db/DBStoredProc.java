/*
 * Describes a stored procedure's IN parameters, read through getProcedureColumns, behind the
 * DBTableIntf used for tables. createInsertSQL builds a JDBC call escape with one placeholder per
 * parameter, and getAllArgs returns values in that same parameter order. Operations meant for
 * tables return null or throw UnsupportedOperationException.
 */
package com.brarolix.mt.commons.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class DBStoredProc implements DBTableIntf {

  public final Name name;
  public final String fullName; // lower-case schema prefix plus procedure name
  public final DBInfo db;

  /**
   * Kept in metadata order. createInsertSQL and getAllArgs both rely on this order to line values
   * up with placeholders.
   */
  private final DBColumn[] columns;

  public static final class Name {
    public final String pkg, name;
    public Name(String pkg, String name) {
      this.name = name;
      org.springframework.util.Assert.hasText(name, "Name must not be empty");
      this.pkg = pkg;
    }
    public String toString() {
      // Upper-cases both parts: package "acct" with name "load" gives ACCT.LOAD.
      return (pkg == null ? "" : pkg.toUpperCase() + '.') + name.toUpperCase();
    }
    public boolean equals(Object o) {
      if (!(o instanceof Name))
        return false;
      Name that = (Name) o;
      // Comparison is case-sensitive even though toString upper-cases. Two null packages are
      // equal, and hashCode uses only name, which fits equals.
      return org.apache.commons.lang.StringUtils.equals(pkg, that.pkg)
        && name.equals(that.name);
    }
    public int hashCode() { return name.hashCode(); }
  }

  public DBStoredProc(DBInfo db, Name name, DatabaseMetaData dbMetaData)
      throws SQLException {
    this.db = db;
    this.name = name;
    // With schema "App" this gives "app.ACCT.LOAD", because the Name part comes from its
    // upper-cased toString.
    fullName = (db.masterSchema == null ? "" : db.masterSchema.toLowerCase() + '.')
      + name;
    ResultSet rs = null;
    try {
      // The package is passed as the catalog and the master schema as the schema pattern. The null
      // column pattern returns every parameter.
      rs = dbMetaData.getProcedureColumns(name.pkg, db.masterSchema, name.name,
        null);
      List data = new ArrayList();
      while (rs.next()) {
        // Any parameter that is not IN makes construction fail with the IllegalArgumentException
        // from Spring's Assert. The finally block still closes the result set.
        org.springframework.util.Assert.isTrue(rs.getInt("COLUMN_TYPE") ==
          DatabaseMetaData.procedureColumnIn,
          "Column " + rs.getString("COLUMN_NAME") + " is not of IN type");
        data.add(new DBColumn(rs));
      }
      // A procedure without parameters is rejected. As a result, columns is never empty, which
      // createInsertSQL needs to replace its last comma.
      if (data.isEmpty())
        throw new SQLException("No column data for procedure " + fullName);
      columns = (DBColumn[]) data.toArray(new DBColumn[data.size()]);
    }
    finally {
      DBUtils.closeResultSet(rs);
    }
  }

  public String getName() {
    return name.toString();
  }

  // stored proc has no constraints to load
  public void loadDBCons(DatabaseMetaData dbMetaData, String consName)
      throws SQLException {
    throw new UnsupportedOperationException();
  }

  public DBColumn getColumn(int i) {
    return columns[i];
  }
  public DBColumn getColumn(String name) {
    // Linear search that ignores case.
    DBColumn col = null;
    for (int i = 0; i < columns.length; i++)
      if (columns[i].name.equalsIgnoreCase(name)) {
        col = columns[i];
        break;
      }
    if (col == null)
      throw new NoSuchElementException("procedure " + this + " does't have column " + name);
    return col;
  }

  public void setUniqCons(Iterator uniqConsCols) {
    throw new UnsupportedOperationException();
  }

  public String createInsertSQL() {
    StringBuffer sb = new StringBuffer(50);
    sb.append("{call ").append(fullName).append('(');
    for (int i = 0; i < columns.length; i++)
      sb.append("?,");
    // Replaces the trailing comma, so three parameters give "{call app.ACCT.LOAD(?,?,?)}".
    sb.setCharAt(sb.length() - 1, ')');
    return sb.append('}').toString();
  }
  public String createUpdateSQL() {
    return null;
  }
  public String createCheckUniqSQL() {
    return null;
  }

  public boolean hasUniqueConstraint() {
    return false;
  }

  public Object[] getPKArgs(Map args) {
    return null;
  }
  public Object[] getAllArgs(Map args) {
    Object[] arr = new Object[columns.length];
    for (int i = 0; i < arr.length; i++) {
      // The map is keyed by DBColumn objects, not by names. A missing or null value becomes
      // getNullValue, which throws for a NOT NULL parameter.
      Object val = args.get(columns[i]);
      arr[i] = val != null ? val : columns[i].getNullValue();
    }
    return arr;
  }
  public Object[] getNonPKArgs(Map args) {
    return null;
  }
  public Object[] getUpdateArgs(Map args) {
    return null;
  }

  public String toString() {
    return '(' + fullName + ',' + java.util.Arrays.asList(columns) + ')';
  }

} // DBStoredProc
