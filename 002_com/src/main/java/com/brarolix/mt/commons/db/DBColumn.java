/*
 * Describes one column or parameter from a JDBC metadata row and turns string input into values
 * that DBExec can bind. The three is* checks sort the java.sql.Types code into character, numeric
 * and date/time families, and any other type is refused. NUMBER_NULL and DATE_NULL are typed null
 * markers that DBExec.setValue binds as a NUMERIC or TIMESTAMP null.
 */
package com.brarolix.mt.commons.db;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;

public class DBColumn {

  public final String name;
  /**
   * java.sql.Types code from DATA_TYPE. Every conversion below branches on it.
   */
  private final short type;
  private final String typeName;
  public final boolean isNullable;

  public DBColumn(ResultSet rs) throws SQLException {
    name = rs.getString("COLUMN_NAME");
    type = rs.getShort("DATA_TYPE");
    typeName = rs.getString("TYPE_NAME");
    // Only columnNullable counts as nullable, so columnNullableUnknown is treated as NOT NULL.
    isNullable = rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
  }

  public String toString() {
    return name;
  }

  public String dump() {
    return name;
  }

  // @param val string value, may be null or empty
  // @param format non-null, non-empty string for date/time columns
  // @return evaluated value, null, NUMBER_NULL or DATE_NULL
  public Object evaluate(String val, String format) throws ParseException {
    // An empty string counts as null, and a NOT NULL column rejects it before the type is looked
    // at.
    boolean isNullOrEmpty = val == null || val.length() == 0;
    if (isNullOrEmpty && !isNullable)
      throw new IllegalArgumentException("column " + dump() + " is NOT NULL");
    // Character is checked first, then numeric, then date/time. For a numeric column, "12.5-"
    // becomes BigDecimal -12.5. A date is parsed with SimpleDateFormat in the default time zone.
    if (isCharacter())
      return isNullOrEmpty ? null : val;
    else if (isNumeric())
      return isNullOrEmpty ? NUMBER_NULL : new BigDecimal(normalizeNumberSign(val));
    else if (isDateTime())
      if (isNullOrEmpty)
        return DATE_NULL;
      else if (format == null || format.length() == 0)
        throw new IllegalArgumentException("format required to evaluate date/time column " + dump());
      else
        return new java.sql.Timestamp(new java.text.SimpleDateFormat(format).parse(val).getTime());
    else {
      // throwUnsupported always throws, so the return below is never reached.
      throwUnsupported();
      return null; // to silence compiler
    }
  }

  // @return "", NUMBER_NULL or DATE_NULL
  public Object getNullValue() {
    // Unlike evaluate, a character column gives "" here rather than null.
    if (!isNullable)
      throw new IllegalArgumentException("column " + dump() + " is NOT NULL");
    if (isCharacter())
      return "";
    else if (isNumeric())
      return NUMBER_NULL;
    else if (isDateTime())
      return DATE_NULL;
    else {
      throwUnsupported();
      return null; // to silence compiler
    }
  }

  public boolean isNumeric() {
    return type == Types.DECIMAL || type == Types.INTEGER || type == Types.SMALLINT ||
        type == Types.NUMERIC || type == Types.REAL || type == Types.FLOAT || type == Types.DOUBLE ||
        type == Types.TINYINT;
  }
  public boolean isCharacter() {
    return type == Types.VARCHAR || type == Types.CHAR || type == Types.LONGVARCHAR;
  }
  public boolean isDateTime() {
    return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP;
  }
  private void throwUnsupported() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Don't know how to evaluate type " + type
          + " (" + typeName + ") for column " + dump());
  }

  /**
   * Equality is by identity, so NUMBER_NULL and DATE_NULL are never equal to each other, and both
   * print as NULL.
   */
  private static final class TypedNull {
    public String toString() { return "NULL"; }
  }

  public static final Object NUMBER_NULL = new TypedNull();
  public static final Object DATE_NULL = new TypedNull();

  // special case: a trailing "+" or "-" is moved to the front
  // @return normalized number or, if normalization not possible, originator val
  public static String normalizeNumberSign(String val) {
    // Only a trailing sign moves to the front: "7-" gives "-7", while "+7", "-" and "" come back
    // unchanged.
    if (val == null || val.length() < 2)
      return val;
    char end = val.charAt(val.length() - 1);
    if (end == '+' || end == '-')
      return end + val.substring(0, val.length() - 1);
    return val;
  }

} // DBColumn
