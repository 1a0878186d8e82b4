/*
 * Holds parallel arrays of integer IDs and display strings, given directly or read from a JDBC
 * result set, and looks up one from the other. The result-set constructor takes IDs from column 1
 * and text from the first String-typed column from column 2 on. It needs a scrollable result set,
 * because it jumps to the last row to count the rows. Lookups scan linearly and return the first
 * match.
 */
package com.brarolix.mt.commons.swing;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DefData {
    public static final DefData EMPTY = new DefData(new int[0], new String[0]);
    
    private int[] IDs;
    private String[] values;
    
    public DefData ( int[] _IDs, String[] _values ) {
        IDs = _IDs;
        values = _values;
    }
    
    public DefData ( ResultSet rs ) throws SQLException {
       ResultSetMetaData rsmd = rs.getMetaData();
       // Column 1 is taken as the ID, so the text search starts at 2; columns (INT, INT, VARCHAR)
       // pick column 3.
       int textCol = 2;
       while ((textCol <= rsmd.getColumnCount())
             && !rsmd.getColumnClassName(textCol).equals(String.class.getName() )) {
          ++textCol;
       }
       
       if (textCol > rsmd.getColumnCount()) {
          throw new SQLException("Failed to find a text column");
       }
       
       // last() moves to the final row so getRow gives the row count, and it returns false on an
       // empty result.
       if (!rs.last()) {
          IDs = new int[0];
          values = new String[0];
          return;
       }
       IDs = new int[rs.getRow()];
       values = new String[rs.getRow()];
       // Returns to the first row and reads forward until past the end, filling one array slot per
       // row.
       rs.first();
       int i = 0;
       while (!rs.isAfterLast()) {
          IDs[i] = rs.getInt(1);
          values[i] = rs.getString(textCol);
          rs.next();
          ++i;
       }
    }

	public int getIdAt( int i ) {
        return IDs[i];
    }
    
	public String getValueAt( int i ) {
        return values[i];
    }
    
	/**
	 * Returns null when no ID matches; getIdByValue likewise returns -1 when no value matches.
	 */
	public String getValueByID( int id ) {
        for( int i = 0 ; i < IDs.length ; i++ ) {
            if( IDs[i] == id ) {
                return values[i];
            }
        }
        return null;
    }
    
	public int getIdByValue( String value ) {
        for( int i = 0 ; i < values.length ; i++ ) {
            if( values[i] != null && values[i].equals(value) ) {
                return IDs[i];
            }
        }
        return -1;
    }
    
	public int getSize() { 
        return IDs.length; 
    }
    
    @Override
	public String toString() { 
        // IDs {1,2} with values {a,b} give "...[(1,a);(2,b)]": the last ';' is overwritten with
        // ']'. With no entries, the text ends with " [".
        StringBuffer sb = new StringBuffer(100)
           .append( super.toString() )
           .append( " [" );
        for( int i = 0 ; i < IDs.length ; i++ ) {
            sb.append('(').append(IDs[i]).append(',').append(values[i]).append(')').append(';');
        }
        if( IDs.length > 0 ) {
            sb.setCharAt( sb.length() - 1, ']' );
        }
        return sb.toString();
    }
}
