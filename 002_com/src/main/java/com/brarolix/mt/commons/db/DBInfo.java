/*
 * Caches a DBTable or DBStoredProc for each supplied table or procedure name, built once from
 * DatabaseMetaData when the object is created. Map keys and lookup names both go through
 * convertCase, so names match in whatever case the database stores identifiers.
 */
package com.brarolix.mt.commons.db;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The DB schema info essentially cached by this class allows lightweight access
 * to column constraints as well as unique constraints.
 */
public class DBInfo {

  public final String masterSchema;
  private final Map tablesAndProcs;
  private final boolean doUpper, doLower;

  public DBInfo(DatabaseMetaData dbMetaData, String masterSchema,
      Iterator tableNames, Iterator procNames) throws SQLException {
    org.springframework.util.Assert.notNull(dbMetaData);
    // At least one of the two iterators must be non-null and hold at least one name.
    org.springframework.util.Assert.isTrue(tableNames != null && tableNames.hasNext()
        || procNames != null && procNames.hasNext());
    this.masterSchema = masterSchema;
    tablesAndProcs = new HashMap();
    // For a database that stores upper case, "orders" is stored as ORDERS and a lookup of "Orders"
    // finds it. When neither flag is set, names keep the case they were given in.
    doUpper = dbMetaData.storesUpperCaseIdentifiers();
    doLower = dbMetaData.storesLowerCaseIdentifiers();
    while (tableNames != null && tableNames.hasNext()) {
      String name = convertCase((String) tableNames.next());
      // A repeated name overwrites the earlier entry. Procedures are added after tables, so a
      // procedure replaces a table that has the same name.
      tablesAndProcs.put(name, new DBTable(this, name, dbMetaData));
    }
    while (procNames != null && procNames.hasNext()) {
       DBStoredProc.Name procName = (DBStoredProc.Name) procNames.next();
       String name = convertCase(procName.toString()); // upper-cased, then in the database's case
       tablesAndProcs.put(name, new DBStoredProc(this, procName, dbMetaData));
    }
  }

  /** @exception NoSuchElementException */
  public DBTableIntf getTableOrProc(String name) {
    // An unknown name throws NoSuchElementException rather than returning null.
    DBTableIntf table = (DBTableIntf) tablesAndProcs.get(convertCase(name));
    if (table == null)
      throw new NoSuchElementException("schema " + masterSchema
        + " does't have table or proc " + name);
    return table;
  }

  public String[] dumpAllTables() {
    // Entries come out in HashMap order, not in the order the names were supplied.
    String[] arr = new String[tablesAndProcs.size()];
    for (int i = 0, j = 0; i < tablesAndProcs.values().size();)
      arr[j++] = ((DBTableIntf) tablesAndProcs.values().toArray()[i++]).toString();
    return arr;
  }

  private String convertCase(String name) {
    if (name == null)
      return name;
    if (doUpper)
      return name.toUpperCase();
    if (doLower)
      return name.toLowerCase();
    return name;
  }

} // DBInfo
