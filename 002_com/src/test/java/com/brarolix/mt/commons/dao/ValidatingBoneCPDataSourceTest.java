/*
 * Tests a small validating BoneCP pool, built by pool(), over named in-memory H2 databases. Each
 * test borrows and returns connections and tells reuse from replacement by comparing the physical
 * connection behind each ConnectionHandle. Pool state is read through getTotalLeased,
 * DBHealthCheckHelper and, in the first test, JMX; settle() polls before leased counts are
 * asserted. Every pool is closed in a finally block. DB_CLOSE_DELAY=-1 keeps each database alive,
 * so a schema or alias made through a separate DriverManagerDataSource is seen by the pool on the
 * same database.
 */
package com.brarolix.mt.commons.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jolbox.bonecp.ConnectionHandle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.export.annotation.AnnotationJmxAttributeSource;
import org.springframework.jmx.export.assembler.MetadataMBeanInfoAssembler;

/**
 * The validating BoneCP pool over H2, its Oracle checks off by its own settings (skipChecking on
 * the pool, getDBHost on the hook; no application context is started, so no session refresh runs).
 */
public class ValidatingBoneCPDataSourceTest {

    @Test
    public void poolBorrowsReturnsFlushesAndReportsFullness() throws Exception {
        final ValidatingBoneCPConnectionHook hook = new ValidatingBoneCPConnectionHook();
        hook.setGetDBHost(false);
        // The application name ends up in the hook's JMX name, which is queried at the end of the
        // test.
        hook.setApplicationName("bonecp");
        final ValidatingBoneCPDataSource ds = pool("bonecp", hook);
        // Set after pool(), so the first borrows get returned connections back as they are; it is
        // switched back on through JMX further down.
        ds.setSkipChecking(true);
        try {
            final DBHealthCheckHelper health = new DBHealthCheckHelper(ds);
            final Connection c1 = ds.getConnection();
            final Connection c2 = ds.getConnection();
            // There is one partition of at most two connections and both are leased, so the helper
            // reports the pool full, giving its name and the cap of 2.
            settle(ds, 2);
            assertEquals("DB conn pool bonecp has reached max capacity (2 connections)", health.checkPoolAvailability());
            // Taken before close, because the handle is what shows which physical connection comes
            // back later.
            final Connection physical2 = ((ConnectionHandle) c2).getInternalConnection();
            c2.close();
            // With one of the two connections free, the helper returns null.
            assertNull(health.checkPoolAvailability());
            Connection c3 = ds.getConnection();
            // A returned connection is reused as it is, not replaced.
            assertSame(physical2, ((ConnectionHandle) c3).getInternalConnection());
            c3.close();

            // A private MBeanServer with annotation metadata, so only the beans' annotated
            // attributes and operations are exposed; the names queried below, carrying the pool
            // and application names, are the ones under which the exporter registers the two
            // beans.
            final MBeanServer server = MBeanServerFactory.newMBeanServer();
            final MBeanExporter exporter = new MBeanExporter();
            exporter.setServer(server);
            exporter.setAssembler(new MetadataMBeanInfoAssembler(new AnnotationJmxAttributeSource()));
            final Map<String, Object> beans = new HashMap<String, Object>();
            beans.put("ds", ds);
            beans.put("hook", hook);
            exporter.setBeans(beans);
            exporter.afterPropertiesSet();
            final ObjectName name = new ObjectName("mgh.mt-common:name=ValidatingBoneCPDataSource,pool=bonecp");
            final String neverFlushed = (String) server.getAttribute(name, "LastFlushRequestTimestamp");
            // The pause lets the timestamp that flushPool writes differ from the one read before
            // it.
            Thread.sleep(20);
            server.invoke(name, "flushPool", null, null);
            assertFalse(neverFlushed.equals(server.getAttribute(name, "LastFlushRequestTimestamp")));
            // with checking skipped the flush is not applied
            c3 = ds.getConnection();
            assertSame(physical2, ((ConnectionHandle) c3).getInternalConnection());
            c3.close();
            // Checking is switched on through the exported setter; the next borrow then gets a new
            // physical connection, so the earlier flush takes effect once checking runs.
            server.setAttribute(name, new Attribute("SkipChecking", false));
            assertEquals(Boolean.FALSE, server.getAttribute(name, "SkipChecking"));
            c3 = ds.getConnection();
            assertNotSame(physical2, ((ConnectionHandle) c3).getInternalConnection());
            // c1 and the new c3 are both leased, so the pool is full again.
            settle(ds, 2);
            assertEquals("DB conn pool bonecp has reached max capacity (2 connections)", health.checkPoolAvailability());
            c1.close();
            c3.close();
            // the hook keeps no connection IDs while getDBHost is off
            assertEquals("", server.invoke(new ObjectName("mgh.mt-common:name=ValidatingBoneCPConnectionHook,application=bonecp"),
                    "getConnectionIDs", null, null));
        } finally {
            ds.close();
        }
        // A plain DriverManagerDataSource is not a pool, and the helper reports nothing for it.
        assertNull(new DBHealthCheckHelper(new DriverManagerDataSource()).checkPoolAvailability());
    }

    /**
     * BoneCP counts created connections apart from its free queue while its watch thread adds and
     * drops them in the background, so the leased count can be one over for a moment after a
     * borrow or a discard; this waits up to a second for it to settle.
     */
    private static void settle(ValidatingBoneCPDataSource ds, int leased) throws InterruptedException {
        // Polls at most 100 times, 10 ms apart; if the count never settles it returns without
        // failing and leaves the caller's assertion to fail.
        for (int i = 0; i < 100 && ds.getTotalLeased() != leased; i++) {
            Thread.sleep(10);
        }
    }

    /** TRACE.CLEAR_SESSION_INFO(appServerId), once the test has put it in. */
    public static void clearSessionInfo(String appServerId) {
    }

    /**
     * One partition holding one to two connections gives the cap of 2 seen in the health messages;
     * the pool name is the database name, and DB_CLOSE_DELAY=-1 keeps the database and anything
     * created in it alive while no connection is open.
     */
    private static ValidatingBoneCPDataSource pool(String db, ValidatingBoneCPConnectionHook hook) {
        final ValidatingBoneCPDataSource ds = new ValidatingBoneCPDataSource();
        ds.setDriverClass("org.h2.Driver");
        ds.setJdbcUrl("jdbc:h2:mem:" + db + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
        ds.setUsername("sa");
        ds.setPassword("");
        ds.setPartitionCount(1);
        ds.setMinConnectionsPerPartition(1);
        ds.setMaxConnectionsPerPartition(2);
        // Zero turns off release helper threads, so a closed connection is released on the thread
        // that closes it.
        ds.setReleaseHelperThreads(0);
        // a discarded connection is closed as expired, so connections need a maximum age
        ds.setMaxConnectionAgeInSeconds(3600);
        ds.setConnectionHook(hook);
        ds.setPoolName(db);
        return ds;
    }

    @Test
    public void refusedSessionRefreshFailsTheRequestAndDiscardsTheConnection() throws Exception {
        final ValidatingBoneCPConnectionHook hook = new ValidatingBoneCPConnectionHook();
        hook.setGetDBHost(false);
        // A database of its own, created without the TRACE schema that the refresh call needs.
        final ValidatingBoneCPDataSource ds = pool("bonecprefresh", hook);
        // the context has started: each borrowed connection gets TRACE.CLEAR_SESSION_INFO, which
        // this database does not have yet
        ds.onApplicationEvent(null);
        try {
            try {
                // The refresh call fails, so the borrow fails with SQLException.
                ds.getConnection();
                fail();
            } catch (SQLException expected) {
            }
            // The failed connection does not stay leased.
            settle(ds, 0);
            assertEquals(0, ds.getTotalLeased());
            // Made through a separate data source on the same named database; the pool sees it
            // because the database is kept alive.
            final JdbcTemplate jt = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:bonecprefresh;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", ""));
            jt.execute("CREATE SCHEMA TRACE");
            // The alias binds TRACE.CLEAR_SESSION_INFO to this class's empty clearSessionInfo, so
            // the refresh call now succeeds and does nothing.
            jt.execute("CREATE ALIAS TRACE.CLEAR_SESSION_INFO FOR \"" + getClass().getName() + ".clearSessionInfo\"");
            final Connection c = ds.getConnection();
            settle(ds, 1);
            assertEquals(1, ds.getTotalLeased());
            c.close();
        } finally {
            ds.close();
        }
    }

    @Test
    public void hookListsConnectionsInUseWithOrWithoutTheirInfo() throws Exception {
        // TRACE.GET_CONNECTION_INFO gives each new session its own sid
        final JdbcTemplate jt = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:bonecphook;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", ""));
        // IF NOT EXISTS lets these statements run on a database that already has the schema and
        // alias.
        jt.execute("CREATE SCHEMA IF NOT EXISTS TRACE");
        jt.execute("CREATE ALIAS IF NOT EXISTS TRACE.GET_CONNECTION_INFO FOR \"" + LoggingConnectionTest.class.getName() + ".connectionInfo\"");
        final ValidatingBoneCPConnectionHook hook = new ValidatingBoneCPConnectionHook();
        // Unlike the other tests, getDBHost is not set to false here, and the expected line below
        // carries a sid.
        final ValidatingBoneCPDataSource ds = pool("bonecphook", hook);
        ds.setSkipChecking(true);
        try {
            final Connection c = ds.getConnection();
            // a plain connection, not a LoggingConnection: its activity is not kept
            final String inUse = hook.getConnectionsInUse();
            // Expects exactly one line: instanceId=1, a numeric sid, the current thread's name and
            // a number, and n/a as the last activity.
            assertTrue(inUse, inUse.matches("instanceId=1, sid=\\d+ --> " + Thread.currentThread().getName() + " / \\d+ ; last activity: n/a\n"));
            c.close();
            // Only connections in use are listed, so the list is empty once the only one is
            // returned.
            assertEquals("", hook.getConnectionsInUse());
        } finally {
            ds.close();
        }

        // connections acquired while getDBHost was off have no info once it is switched on
        final ValidatingBoneCPConnectionHook late = new ValidatingBoneCPConnectionHook();
        late.setGetDBHost(false);
        // A second pool on the same database, with a hook of its own.
        final ValidatingBoneCPDataSource lateDs = pool("bonecphook", late);
        lateDs.setSkipChecking(true);
        try {
            final Connection a = lateDs.getConnection();
            final Connection b = lateDs.getConnection();
            a.close();
            b.close();
            late.setGetDBHost(true);
            final Connection c = lateDs.getConnection();
            assertEquals("", late.getConnectionsInUse());
            c.close();
        } finally {
            lateDs.close();
        }
    }

    @Test
    public void invalidateAllDiscardsUsedConnectionsWithGetDBHostOff() throws Exception {
        final ValidatingBoneCPConnectionHook hook = new ValidatingBoneCPConnectionHook();
        hook.setGetDBHost(false);
        final ValidatingBoneCPDataSource ds = pool("bonecpused", hook);
        // invalidateAll is on, checking is not skipped, and getDBHost is off.
        ds.setInvalidateAll(true);
        try {
            Connection c = ds.getConnection();
            final Connection used = ((ConnectionHandle) c).getInternalConnection();
            c.close();
            c = ds.getConnection();
            // A connection that has been used is not lent again: the next borrow gets a different
            // physical connection.
            assertNotSame(used, ((ConnectionHandle) c).getInternalConnection());
            c.close();
        } finally {
            ds.close();
        }
    }
}
