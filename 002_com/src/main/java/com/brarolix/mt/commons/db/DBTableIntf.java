package com.brarolix.mt.commons.db;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

/**
 * Defines in what way a database table is used.
 *
 *
 */
public interface DBTableIntf {

  /**
   * Returns the table name as given, without the schema.
   */
  public String getName();

  /**
   * Gets a column by specifying its position. The first column is 0.
   */
  public DBColumn getColumn(int index);

  /**
   * Gets a column by specifying its name.
   * @throws NoSuchElementException if such column doesn't exist in this table
   */
  public DBColumn getColumn(String name);

  /**
   * Sets unique constraint column names.
   * @param uniqConsCols names of all unique constraint columns in any order
   * @throws NoSuchElementException if at least one column doesn't exist in this table
   */
  public void setUniqCons(Iterator uniqConsCols);

  /**
   * Loads the key columns. It must succeed before any update or uniqueness SQL is built. A null
   * consName loads the primary key; otherwise it loads the named unique index. It throws
   * SQLException if no columns are found.
   */
  public void loadDBCons(DatabaseMetaData dbMetaData, String consName) throws SQLException;

  /**
   * Creates an SQL statement for inserting a row into the database
   */
  public String createInsertSQL();

  /**
   * Returns an SQL statement for updating a row in this table
   * @throws UnsupportedOperationException if no unique constraint exist
   */
  public String createUpdateSQL();

  /**
   * Used to check if a row breaks unique constraint
   * @throws UnsupportedOperationException if no unique constraint
   */
  public String createCheckUniqSQL();

  /**
   * True once at least one key column has been set. Update and uniqueness SQL require this.
   */
  public boolean hasUniqueConstraint();

  /**
   * Returns an array of values for primary key columns
   */
  public Object[] getPKArgs(Map args);

  /**
   * Returns an array of values for all columns
   */
  public Object[] getAllArgs(Map args);

  /**
   * Returns an array of values for non primary key columns
   */
  public Object[] getNonPKArgs(Map args);

  /**
   * Returns an array of bind variables for executing a statement created by createUpdateSQL
   */
  public Object[] getUpdateArgs(Map args);

}
