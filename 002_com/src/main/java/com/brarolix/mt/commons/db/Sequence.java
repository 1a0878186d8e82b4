package com.brarolix.mt.commons.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Utility methods for manipulating sequences.
 */
public class Sequence {
    
    /**
     * Fetches the sequence's value for execution by the given connection.
     * 
     * @param dbExec the database wrapper
     * @param seq the name of the sequence to fetch the value of. This is not
     *            verified for correctness
     * @param next if <code>true</code>, the method returns the sequence's next value
     *             else it returns the sequence's current value
     * @return sequence's value
     * @throws SQLException
     */
    public static long get(DBExec dbExec, String seq, boolean next)
    throws SQLException {
        // The dialect is picked by matching the driver's connection class name. A connection whose
        // class name contains neither "oracle" nor "postgre" ends in the exception below.
        String connClass = dbExec.getConnection().getClass().getName();
        String stmt = null;
        
        if (connClass.indexOf("oracle") > -1) { // handle Oracle connections
            stmt = "SELECT " + seq + (next ? ".NEXTVAL" : ".CURRVAL") + " FROM DUAL";
        } else if (connClass.indexOf("postgre") > -1) { // handle PostgreSQL connections
            // PostgreSQL folds unquoted identifiers to lower case, so the name is lower-cased
            // before it goes into nextval/currval as a string literal.
            stmt = "SELECT " + (next ? "next" : "curr") + "val('" + seq.toLowerCase() + "')";
        } else {
            throw new SQLException("Don't know how to work with sequences for this connection");
        }
        
        ResultSet rs = dbExec.executeQuery(stmt, null);
        try {
            rs.next();        
            return rs.getLong(1);
        } finally {
            // The result set is closed on both the normal and the exception path.
            dbExec.closeResultSet(rs);
        }
    }
    
    
    private Sequence() {
        // can't instantiate this class
    }
    
    
}
