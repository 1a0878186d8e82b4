/*
 * Writes three rows into an in-memory H2 table opened in Oracle mode using OracleHelper's setters,
 * then reads them back with its getters, so each conversion is checked against what the database
 * stored. Row 1 holds real values and row 2 holds nulls in every column but N. Row 3 changes only
 * N and FLAG and keeps row 2's other bindings. The second test calls the pure conversions with no
 * database.
 */
package com.brarolix.mt.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarolix.mt.commons.vo.CountryEnum;
import com.brarolix.mt.commons.vo.Namespace;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;

/**
 * OracleHelper's static conversions, bound and read back through H2 (Oracle mode).
 */
public class OracleHelperTest {

    @Test
    public void valuesRoundTripThroughTheDatabase() throws Exception {
        // The named in-memory database lasts only while this connection is open, so closing it in
        // finally drops the table and a rerun starts empty.
        final Connection c = DriverManager.getConnection("jdbc:h2:mem:oraclehelper;MODE=Oracle");
        try {
            c.createStatement().execute("CREATE TABLE CONV (N NUMBER(2), FLAG CHAR(1), KIND VARCHAR2(20), NS NUMBER(19), D DATE, MS NUMBER(19))");
            final PreparedStatement ps = c.prepareStatement("INSERT INTO CONV VALUES (?, ?, ?, ?, ?, ?)");
            OracleHelper.setNumericValue(ps, 1, 1);
            OracleHelper.setBooleanAsYN(ps, 2, true);
            OracleHelper.setEnum(ps, 3, CountryEnum.GB);
            OracleHelper.setNamespace(ps, 4, new Namespace(12), false);
            OracleHelper.setLocalDate(ps, 5, new LocalDate(2024, 2, 29));
            // 90061001 ms is one day, one hour, one minute, one second and one millisecond, which
            // the read-back expects as 1970-01-02 01:01:01.001.
            OracleHelper.setNumericValue(ps, 6, 90061001L);
            ps.executeUpdate();
            // Parameters stay bound between executions, so every column of row 2 is overwritten
            // with null explicitly, and row 3 inherits those nulls for columns 3 to 6.
            OracleHelper.setNumericValue(ps, 1, 2);
            OracleHelper.setBooleanAsYN(ps, 2, null);
            // The cast gives the null a static type, which selects the Enum-taking setEnum.
            OracleHelper.setEnum(ps, 3, (Enum<?>) null);
            OracleHelper.setNamespace(ps, 4, null, false);
            OracleHelper.setLocalDate(ps, 5, null);
            OracleHelper.setNumericValue(ps, 6, null);
            ps.executeUpdate();
            OracleHelper.setNumericValue(ps, 1, 3);
            OracleHelper.setBooleanAsYN(ps, 2, false);
            ps.executeUpdate();

            // ORDER BY N yields rows 1, 2, 3, so the unchecked rs.next() calls step through them
            // in insertion order.
            final ResultSet rs = c.createStatement().executeQuery("SELECT * FROM CONV ORDER BY N");
            rs.next();
            assertEquals(Boolean.TRUE, OracleHelper.getBoolean(rs, "FLAG"));
            assertSame(CountryEnum.GB, OracleHelper.getEnum(rs, "KIND", CountryEnum.class));
            assertEquals(12, OracleHelper.getNamespace(rs, "NS").getCourseId());
            assertEquals(new LocalDate(2024, 2, 29), OracleHelper.getLocalDate(rs, "D"));
            assertEquals(new LocalDateTime(1970, 1, 2, 1, 1, 1, 1), OracleHelper.getLocalDateTimeFromLong(rs, "MS"));
            assertEquals(Long.valueOf(90061001L), OracleHelper.getLong(rs, "MS"));
            rs.next();
            assertNull(OracleHelper.getBoolean(rs, "FLAG"));
            assertNull(OracleHelper.getEnum(rs, "KIND", CountryEnum.class));
            // A null namespace is stored as SQL NULL but comes back as Namespace.NONE rather than
            // null.
            assertSame(Namespace.NONE, OracleHelper.getNamespace(rs, "NS"));
            assertNull(OracleHelper.getLocalDate(rs, "D"));
            // Index 6 is MS; these lines exercise the int-column overloads.
            assertNull(OracleHelper.getLocalDateTimeFromLong(rs, 6));
            assertNull(OracleHelper.getLong(rs, 6));
            rs.next();
            assertEquals(Boolean.FALSE, OracleHelper.getBoolean(rs, "FLAG"));
        } finally {
            c.close();
        }
    }

    @Test
    public void conversions() {
        // Namespace.ALL maps to -1 only when the flag is true; with false it throws, while NONE
        // maps to null.
        assertEquals(Long.valueOf(-1), OracleHelper.toLong(Namespace.ALL, true));
        assertNull(OracleHelper.toLong(Namespace.NONE, false));
        try {
            OracleHelper.toLong(Namespace.ALL, false);
            fail("ALL is for retrieval only");
        } catch (IllegalArgumentException expected) {
        }
        final LocalDateTime t = new LocalDateTime(2024, 2, 29, 13, 45, 6, 789);
        // Both directions use millisecond precision, so the 789 ms survive the string round trip,
        // and an empty string gives null instead of a parse error.
        assertEquals("2024-02-29 13:45:06.789", OracleHelper.toString(t));
        assertEquals(t, OracleHelper.toLocalDateTime("2024-02-29 13:45:06.789"));
        assertNull(OracleHelper.toLocalDateTime(""));
        assertEquals(t, OracleHelper.toLocalDateTime(new Timestamp(t.toDate().getTime())));
        // A Long is taken as epoch milliseconds: 1000 ms is one second past midnight.
        assertEquals(new LocalDateTime(1970, 1, 1, 0, 0, 1), OracleHelper.toLocalDateTime(Long.valueOf(1000)));
        final LocalDate d = new LocalDate(2024, 2, 29);
        assertEquals(d, OracleHelper.toLocalDate(OracleHelper.toSQLDate(d)));
        assertNull(OracleHelper.toSQLDate(null));
        assertTrue(OracleHelper.toSQLDate(d).toString().equals("2024-02-29"));
    }
}
