/*
 * Exercises LoggingDataSource and the LoggingConnection it hands out over H2 in Oracle mode. The
 * test registers TRACE.GET_CONNECTION_INFO, which the connection uses to learn its session; each
 * call returns a new sid from a shared counter. One test then checks, in order: the in-memory log
 * and dump file of one enabled connection, and that the file stays unchanged after close. It also
 * checks the 50-entry limit with the file off, and that turning the circular queue off yields
 * plain connections.
 */
package com.brarolix.mt.commons.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.h2.tools.SimpleResultSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LoggingDataSource hands out LoggingConnections over the OracleConnection stand-in (H2); the
 * session identity comes from the test's TRACE.GET_CONNECTION_INFO.
 */
public class LoggingConnectionTest {
    /**
     * Starts at 100, so the first sid is 101 and each call returns a new one, which keeps dump
     * file names apart.
     */
    private static final AtomicInteger SESSIONS = new AtomicInteger(100);

    @Rule
    public TemporaryFolder dumpDir = new TemporaryFolder();

    /** TRACE.GET_CONNECTION_INFO(host OUT, instance OUT, sid OUT). */
    public static ResultSet connectionInfo(Connection c, String host, String instance, String sid) throws SQLException {
        final SimpleResultSet rs = new SimpleResultSet();
        for (String col : new String[] {"HOST", "INSTANCE", "SID"})
            rs.addColumn(col, Types.VARCHAR, 20, 0);
        // For the column-list call only the three columns are returned, and the counter is not
        // advanced.
        if (!c.getMetaData().getURL().startsWith("jdbc:columnlist"))
            rs.addRow("db-host", "1", String.valueOf(SESSIONS.incrementAndGet()));
        return rs;
    }

    private static List<String> logs(LoggingConnection lc) {
        final List<String> logs = new ArrayList<String>();
        for (LoggingConnection.TimedLog log : lc.getAllActivity())
            logs.add(log.log);
        return logs;
    }

    @Test
    public void activityIsKeptAndWrittenUntilClose() throws Exception {
        // This connection creates the schema and alias before the data source connects, and stays
        // open until the end.
        final Connection h2 = DriverManager.getConnection("jdbc:h2:mem:logging;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "pw");
        h2.createStatement().execute("CREATE SCHEMA IF NOT EXISTS TRACE");
        h2.createStatement().execute("CREATE ALIAS IF NOT EXISTS TRACE.GET_CONNECTION_INFO FOR \""
                + getClass().getName() + ".connectionInfo\"");
        final LoggingDataSource ds = new LoggingDataSource(dumpDir.getRoot().getPath(), OracleStandIn.url("logging"), "sa", "pw");
        ds.setBeanName("orders");
        ds.setEnabled(true);
        try {
            final LoggingConnection lc = (LoggingConnection) ds.getConnection();
            // A new LoggingConnection starts with auto-commit off.
            assertFalse(lc.getAutoCommit());
            final PreparedStatement ps = lc.prepareStatement("SELECT 1 FROM DUAL");
            ps.executeQuery().close();
            lc.commit();
            lc.createStatement().execute("SELECT 2 FROM DUAL");
            lc.rollback();
            lc.close();
            assertTrue(lc.isClosed());
            // Each JDBC call adds one entry; a prepared statement gives PREPARE and then EXECUTE
            // for the same SQL.
            final List<String> expected = Arrays.asList("******   OPEN   ******", "[PREPARE]  SELECT 1 FROM DUAL",
                    "[EXECUTE]  SELECT 1 FROM DUAL", "******   COMMIT   ******", "[EXECUTE]  SELECT 2 FROM DUAL",
                    "******   ROLLBACK   ******", "******   CLOSE   ******");
            assertEquals(expected, logs(lc));
            // The last commit or rollback is kept apart, here the rollback.
            assertEquals("ROLLBACK", lc.getLastCommitOrRollback().log);

            // The file name is the bean name upper-cased, the session id, then 1.
            final File file = new File(dumpDir.getRoot(), "ORDERS_" + lc.connectionInfo.sid + "_1.log");
            final List<String> lines = FileUtils.readLines(file, Charset.forName("UTF-8"));
            assertEquals(expected.size(), lines.size());
            for (int i = 0; i < lines.size(); i++)
                assertTrue(lines.get(i), lines.get(i).endsWith(" " + expected.get(i) + "  ## " + Thread.currentThread().getName()));
            // after close the call is still noted in memory, but the file is done
            try {
                // The connection is closed, so this call must throw SQLException.
                lc.prepareStatement("SELECT 3 FROM DUAL");
                fail();
            } catch (SQLException expectedFailure) {
            }
            assertEquals("[PREPARE]  SELECT 3 FROM DUAL", lc.getLastActivity().log);
            assertEquals(lines, FileUtils.readLines(file, Charset.forName("UTF-8")));

            // without the file only the last 50 entries are kept
            ds.setEnabled(false);
            // With the file off, entries go only to the bounded in-memory queue.
            final LoggingConnection quiet = (LoggingConnection) ds.getConnection();
            for (int i = 0; i < 60; i++)
                quiet.prepareStatement("SELECT " + i + " FROM DUAL").close();
            final List<String> kept = logs(quiet);
            assertEquals(50, kept.size());
            // Of 60 prepares, numbered 0 to 59, the oldest 10 are dropped, so SELECT 10 is the
            // first kept.
            assertEquals("[PREPARE]  SELECT 10 FROM DUAL", kept.get(0));
            quiet.close();
            // Still one file: the quiet connection wrote none.
            assertEquals(1, dumpDir.getRoot().list().length);

            ds.setCircularQueueEnabled(false);
            final Connection plain = ds.getConnection();
            // Without the circular queue the data source hands out a connection that is not a
            // LoggingConnection.
            assertFalse(plain instanceof LoggingConnection);
            plain.close();
        } finally {
            h2.close();
        }
    }
}
