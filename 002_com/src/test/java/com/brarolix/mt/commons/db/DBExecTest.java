/*
 * Tests how DBInfo, DBTableIntf and DBColumn build SQL and argument arrays from live H2 metadata,
 * which DBExec then binds and runs. It also covers DBExec's dry-run mode, and Sequence and date
 * binding on PostgreSQL. The first test creates a table, an index and a Java-backed procedure on
 * one connection, then walks insert, update, query, uniqueness and failure cases through a single
 * DBExec. dryRunExecutesNothing reloads DBExec in its own class loader with the dry_run property
 * set. The PostgreSQL tests use temporary objects, and every test closes its connections in
 * finally blocks.
 */
package com.brarolix.mt.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * SQL built from table metadata and run through DBExec on H2 (Oracle mode); Sequence on PostgreSQL
 * (.ci/run starts it; -Dpg.url, -Dpg.user, -Dpg.password point elsewhere).
 */
public class DBExecTest {
    private static final Logger LOG = Logger.getLogger(DBExecTest.class);
    /**
     * Without DB_CLOSE_DELAY the in-memory database ends when its last connection closes, so each
     * test starts on an empty one, and the H2 part of sequenceOnPostgreSQL finds no MT_SEQ.
     */
    private static final String H2 = "jdbc:h2:mem:dbexec;MODE=Oracle";
    /**
     * Filled by noteItem whenever H2 runs NOTE_ITEM; cleared just before the call whose effect is
     * checked.
     */
    static final List<String> NOTES = new ArrayList<String>();

    /** Stored procedure NOTE_ITEM(code, qty). */
    public static void noteItem(String code, BigDecimal qty) {
        // For example, ("b1", 4) adds "b1x4".
        NOTES.add(code + "x" + qty);
    }

    @Test
    public void sqlFromMetadataRunsThroughDBExec() throws Exception {
        final Connection conn = DriverManager.getConnection(H2);
        try {
            conn.createStatement().execute("CREATE TABLE ITEM (ID NUMBER(10) PRIMARY KEY, CODE VARCHAR2(10),"
                    + " NAME VARCHAR2(40) NOT NULL, PRICE NUMBER(8,2), MADE DATE)");
            // This named unique index is used further down as the uniqueness key.
            conn.createStatement().execute("CREATE UNIQUE INDEX ITEM_UQ ON ITEM (NAME, CODE)");
            // NOTE_ITEM runs this class's noteItem, and its two parameters become the procedure's
            // IN columns.
            conn.createStatement().execute("CREATE ALIAS NOTE_ITEM FOR \"" + getClass().getName() + ".noteItem\"");
            // Table and procedure names are given in one case and looked up below in another
            // ("Item", "note_item"), and the lookups still find them.
            final DBInfo db = new DBInfo(conn.getMetaData(), "PUBLIC", Arrays.asList("item").iterator(),
                    Arrays.asList(new DBStoredProc.Name(null, "NOTE_ITEM")).iterator());
            final DBTableIntf item = db.getTableOrProc("Item");
            // No constraint name is given, so the key comes from the primary key, as WHERE ID=? in
            // the update shows.
            item.loadDBCons(conn.getMetaData(), null);
            assertEquals("INSERT INTO ITEM (ID, CODE, NAME, PRICE, MADE) VALUES (?, ?, ?, ?, ?)", item.createInsertSQL());
            // The insert lists every column in table order; the update sets each non-key column
            // and matches on ID.
            assertEquals("UPDATE ITEM SET CODE=?, NAME=?, PRICE=?, MADE=? WHERE ID=?", item.createUpdateSQL());

            final DBColumn made = item.getColumn("made");
            final Map<DBColumn, Object> row = new HashMap<DBColumn, Object>();
            row.put(item.getColumn("ID"), 1L);
            row.put(item.getColumn("NAME"), "bolt");
            // Only converted here; PRICE is overwritten before anything reads it back.
            row.put(item.getColumn("PRICE"), item.getColumn("PRICE").evaluate("2.50-", null));
            row.put(made, made.evaluate("2024-02-29", "yyyy-MM-dd"));
            final DBExec exec = new DBExec(conn, LOG);
            // From here on, an update that changes no row throws, which the ID 2 case below
            // depends on.
            exec.setErrOnNoRowsAffected(true);
            // getAllArgs returns values in insert column order; CODE, never put in the row, goes
            // in as NULL.
            assertEquals(1, exec.executeUpdate(item.createInsertSQL(), item.getAllArgs(row)));
            row.put(item.getColumn("PRICE"), 3L);
            row.put(made, null);
            // Update arguments follow the SET columns and then ID; setting MADE to null clears the
            // stored value.
            assertEquals(1, exec.executeUpdate(item.createUpdateSQL(), item.getUpdateArgs(row)));
            ResultSet rs = exec.executeQuery("SELECT PRICE, MADE, CODE FROM ITEM WHERE ID = ?", new Object[] {1L});
            assertTrue(rs.next());
            // Uses compareTo because BigDecimal.equals also compares scale, and NUMBER(8,2) can
            // return 3.00.
            assertEquals(0, new BigDecimal(3).compareTo(rs.getBigDecimal(1)));
            assertEquals(null, rs.getTimestamp(2));
            assertEquals(null, rs.getString(3));
            final Statement query = rs.getStatement();
            exec.closeResultSet(rs);
            assertTrue("outside cache mode the statement is closed with its result set", query.isClosed());

            // uniqueness by a named unique index: the nullable CODE matches a stored NULL through NVL
            final DBTableIntf byName = new DBInfo(conn.getMetaData(), "PUBLIC", Arrays.asList("ITEM").iterator(), null)
                    .getTableOrProc("ITEM");
            // With ITEM_UQ the key is NAME and CODE; the nullable CODE is wrapped in NVL with
            // CHR(255) on both sides, so a NULL argument matches a stored NULL.
            byName.loadDBCons(conn.getMetaData(), "ITEM_UQ");
            assertEquals("SELECT 1 FROM ITEM WHERE NAME=? AND NVL(CODE,CHR(255))=NVL(?,CHR(255))", byName.createCheckUniqSQL());
            final Map<DBColumn, Object> key = new HashMap<DBColumn, Object>();
            key.put(byName.getColumn("NAME"), "bolt");
            // The key holds only NAME; CODE comes out as null and still finds the row stored with
            // a NULL CODE.
            rs = exec.executeQuery(byName.createCheckUniqSQL(), byName.getPKArgs(key));
            assertTrue(rs.next());
            exec.closeResultSet(rs);
            try {
                byName.loadDBCons(conn.getMetaData(), "item_uq");
                fail("index names match case-sensitively");
            } catch (SQLException expected) {
            }

            // No row has ID 2, so the update changes nothing and throws with
            // DBExec.NO_ROWS_AFFECTED as its SQLState.
            row.put(item.getColumn("ID"), 2L);
            try {
                exec.executeUpdate(item.createUpdateSQL(), item.getUpdateArgs(row));
                fail();
            } catch (SQLException e) {
                assertEquals(DBExec.NO_ROWS_AFFECTED, e.getSQLState());
            }
            row.remove(item.getColumn("NAME"));
            try {
                // Checked while the arguments are built, before any SQL runs.
                item.getAllArgs(row);
                fail("NAME is NOT NULL");
            } catch (IllegalArgumentException expected) {
            }

            // a stored procedure read as a table of IN columns
            final DBTableIntf proc = db.getTableOrProc("note_item");
            // One placeholder per IN parameter, in the JDBC call escape form.
            assertEquals("{call public.NOTE_ITEM(?,?)}", proc.createInsertSQL());
            final Map<DBColumn, Object> args = new HashMap<DBColumn, Object>();
            // Procedure columns are addressed by position.
            args.put(proc.getColumn(0), "b1");
            args.put(proc.getColumn(1), new BigDecimal(4));
            NOTES.clear();
            // Switched off again, so the call is not held to an affected-row count.
            exec.setErrOnNoRowsAffected(false);
            exec.executeUpdate(proc.createInsertSQL(), proc.getAllArgs(args));
            assertEquals(Arrays.asList("b1x4"), NOTES);
            // Closing the DBExec closes the connection it was given; the close in finally then
            // finds it already closed.
            exec.close();
            assertTrue(conn.isClosed());
        } finally {
            conn.close();
        }
    }

    @Test
    public void dryRunExecutesNothing() throws Exception {
        // dry_run is read once when DBExec is loaded, so the test loads it afresh with the property set
        final URL[] urls = {DBExec.class.getProtectionDomain().getCodeSource().getLocation(),
                Logger.class.getProtectionDomain().getCodeSource().getLocation()};
        System.setProperty("dry_run", "true");
        // The parent skips the application class path, so DBExec is loaded again from these URLs
        // and its static read of dry_run sees the property.
        final URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        final Connection conn = DriverManager.getConnection(H2);
        try {
            // log4j comes from the same loader because the reloaded DBExec's constructor takes
            // that loader's Logger class, not the test's; this is why the calls below go through
            // reflection.
            final Class<?> logger = loader.loadClass(Logger.class.getName());
            final Class<?> dbExec = loader.loadClass(DBExec.class.getName());
            final Object exec = dbExec.getConstructor(Connection.class, logger)
                    .newInstance(conn, logger.getMethod("getLogger", String.class).invoke(null, "dry"));
            // there is no table NOPE: nothing is prepared
            assertEquals(1, dbExec.getMethod("executeUpdate", String.class, Object[].class)
                    .invoke(exec, "DELETE FROM NOPE WHERE ID = ?", new Object[] {1L}));
            // In dry-run mode the query returns an empty result set instead of reading the missing
            // table.
            final ResultSet rs = (ResultSet) dbExec.getMethod("executeQuery", String.class, Object[].class)
                    .invoke(exec, "SELECT * FROM NOPE", null);
            assertFalse(rs.next());
            dbExec.getMethod("commit").invoke(exec);
            dbExec.getMethod("close").invoke(exec);
            // Unlike the normal close in the first test, the dry-run close leaves the connection
            // open.
            assertFalse(conn.isClosed());
        } finally {
            // Cleared so that any DBExec loaded elsewhere in the run sees no dry_run.
            System.clearProperty("dry_run");
            conn.close();
            loader.close();
        }
    }

    /**
     * Defaults apply when the pg.* properties are not set.
     */
    private static Connection postgres() throws SQLException {
        return DriverManager.getConnection(System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/postgres"),
                System.getProperty("pg.user", "mtcommons"), System.getProperty("pg.password", "mtcommons"));
    }

    @Test
    public void sequenceOnPostgreSQL() throws Exception {
        final Connection pg = postgres();
        try {
            // A temporary sequence starting at 5, gone when this session ends.
            pg.createStatement().execute("CREATE TEMP SEQUENCE mt_seq START 5");
            final DBExec exec = new DBExec(pg, LOG);
            // true takes the next value, 5 and then 6; false reads the current value, still 6.
            assertEquals(5, Sequence.get(exec, "MT_SEQ", true));
            assertEquals(6, Sequence.get(exec, "MT_SEQ", true));
            assertEquals(6, Sequence.get(exec, "MT_SEQ", false));
        } finally {
            pg.close();
        }
        final Connection h2 = DriverManager.getConnection(H2);
        try {
            Sequence.get(new DBExec(h2, LOG), "MT_SEQ", true);
            fail("neither Oracle nor PostgreSQL");
        } catch (SQLException expected) {
        } finally {
            h2.close();
        }
    }

    @Test
    public void emptyDatesBindAsDateNullsOnPostgreSQL() throws Exception {
        final Connection pg = postgres();
        try {
            // A temporary table, gone when the session ends.
            pg.createStatement().execute("CREATE TEMP TABLE shipment (id INTEGER, shipped TIMESTAMP, due DATE)");
            final DBExec exec = new DBExec(pg, LOG);
            // dateNVL(null) binds as a null in both the TIMESTAMP and the DATE column, as the
            // reads below show.
            assertEquals(1, exec.executeUpdate("INSERT INTO shipment (id, shipped, due) VALUES (?, ?, ?)",
                    new Object[] {1L, DBExec.dateNVL(null), DBExec.dateNVL(null)}));
            final ResultSet rs = exec.executeQuery("SELECT shipped, due FROM shipment WHERE id = ?", new Object[] {1L});
            assertTrue(rs.next());
            assertEquals(null, rs.getTimestamp(1));
            assertEquals(null, rs.getDate(2));
            exec.closeResultSet(rs);
        } finally {
            pg.close();
        }
    }
}
