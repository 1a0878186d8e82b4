/*
 * Runs a DAO's stored-procedure call through PLSQLDebugInterceptor, with H2 aliases mapping
 * TRACE.ENABLE, TRACE.DISABLE, DBMS_OUTPUT.GET_LINE and APP.WORK onto this class's static methods.
 * Those methods share static state: enabled says whether tracing is on, enables counts how often
 * it was switched on, and BUFFER queues the lines GET_LINE hands back. The first test uses the log
 * and that state to see which calls are traced under a user-id filter. The second checks that
 * capturing output returns its pooled connection, even after a failing call, and closes its
 * statement.
 */
package com.brarolix.mt.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarolix.mt.commons.dao.CustomDBError;
import com.brarolix.mt.commons.dao.DAOHelper;
import com.brarolix.mt.commons.dao.OracleStandIn;
import com.brarolix.mt.commons.vo.InvocationContext;

import com.jolbox.bonecp.BoneCPDataSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.h2.tools.SimpleResultSet;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The interceptor's filters on the invocation context decide whether a DAO call runs with PL/SQL
 * output captured. TRACE and DBMS_OUTPUT are the test's Java aliases in H2, reached through the
 * OracleConnection stand-in.
 */
public class PLSQLDebugInterceptorTest {
    /**
     * Static because H2 calls the aliases without an instance; the values persist across tests in
     * the JVM, which is why enables is reset before counting.
     */
    static boolean enabled;
    static int enables;
    /**
     * A first-in first-out queue: work appends while tracing is on, getLine removes from the head.
     */
    static final List<String> BUFFER = new ArrayList<String>();

    public static void traceEnable() {
        enabled = true;
        enables++;
    }

    public static void traceDisable() {
        enabled = false;
    }

    /** DBMS_OUTPUT.GET_LINE(line OUT, status OUT). */
    public static ResultSet getLine(Connection c, String line, Integer status) throws SQLException {
        // Returns a single row holding the next line with status 0, or a null line with status 1
        // once BUFFER is empty, so a reader looping until status 1 drains the queue; the line and
        // status arguments are only placeholders and are ignored.
        final SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("LINE", Types.VARCHAR, 200, 0);
        rs.addColumn("STATUS", Types.INTEGER, 10, 0);
        final boolean none = BUFFER.isEmpty();
        // H2 first calls a result-set function on a connection whose URL starts with
        // jdbc:columnlist just to learn its columns; adding no row then keeps that probe from
        // consuming a line.
        if (!c.getMetaData().getURL().startsWith("jdbc:columnlist"))
            rs.addRow(none ? null : BUFFER.remove(0), none ? 1 : 0);
        return rs;
    }

    /** APP.WORK(text): writes its text to the output when tracing is on; "boom..." raises 20002. */
    public static void work(String text) throws SQLException {
        // Output is kept only while tracing is enabled, so an untraced call leaves nothing to
        // capture or log.
        if (enabled)
            BUFFER.add(text);
        // The error is raised after the text was buffered, so a traced failing call still has its
        // line to capture.
        if (text.startsWith("boom"))
            throw new SQLException("ORA-20002: " + text, "72000", 20002);
    }

    public interface Work {
        void work(String text);
    }

    public static class WorkDAO extends DAOHelper implements Work {
        public void work(String text) {
            // DAOHelper.callProc turns the procedure's SQLException into the CustomDBError the
            // test catches, keeping vendor code 20002.
            callProc("APP.WORK", text);
        }
    }

    /** The trace, output and work procedures as the test's static methods, and a DAO calling them. */
    private static WorkDAO workDAO(DataSource ds) throws Exception {
        // IF NOT EXISTS makes setup repeatable on a database that already holds these schemas and
        // aliases.
        final JdbcTemplate jt = new JdbcTemplate(ds);
        for (String schema : new String[] {"TRACE", "DBMS_OUTPUT", "APP"})
            jt.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
        final String cls = PLSQLDebugInterceptorTest.class.getName();
        // The quoted class-qualified name binds the alias to a static method here, so calling
        // TRACE.ENABLE inside H2 runs traceEnable.
        jt.execute("CREATE ALIAS IF NOT EXISTS TRACE.ENABLE FOR \"" + cls + ".traceEnable\"");
        jt.execute("CREATE ALIAS IF NOT EXISTS TRACE.DISABLE FOR \"" + cls + ".traceDisable\"");
        jt.execute("CREATE ALIAS IF NOT EXISTS DBMS_OUTPUT.GET_LINE FOR \"" + cls + ".getLine\"");
        jt.execute("CREATE ALIAS IF NOT EXISTS APP.WORK FOR \"" + cls + ".work\"");
        final WorkDAO dao = new WorkDAO();
        dao.setDataSource(ds);
        dao.setNativeJdbcExtractor(OracleStandIn.EXTRACTOR);
        dao.afterPropertiesSet();
        return dao;
    }

    @Test
    public void filtersDecideWhichCallsAreTraced() throws Exception {
        // DriverManagerDataSource opens a new connection per request, so this test sees the
        // interceptor without any pool.
        final WorkDAO dao = workDAO(new DriverManagerDataSource(OracleStandIn.url("plsqldebug")));

        final PLSQLDebugInterceptor interceptor = new PLSQLDebugInterceptor();
        // The string "7" matches a context whose user id is later set to 7L; other users are not
        // traced while this filter is present.
        interceptor.addFilter(InvocationContext.USER_ID, "7");
        final ProxyFactory factory = new ProxyFactory(dao);
        factory.addAdvice(interceptor);
        // The proxy wraps every Work call in the interceptor, which reads the thread's
        // InvocationContext set just before each call.
        final Work work = (Work) factory.getProxy();

        final Logger log = Logger.getLogger(PLSQLDebugInterceptor.class);
        final List<String> logged = new ArrayList<String>();
        // Collects the rendered messages of the interceptor's logger so the assertions see exactly
        // which lines were logged.
        final AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        // Loggers are JVM-wide, so the old level and the appender are restored in finally.
        final Level level = log.getLevel();
        log.setLevel(Level.TRACE);
        log.addAppender(appender);
        enables = 0;
        try {
            InvocationContext.getLocalContext().setUserId(7L);
            // User 7 matches: tracing is switched on once, the one output line is logged with a
            // PLSQL: prefix, and tracing is off again afterwards.
            work.work("hello");
            assertEquals(Arrays.asList("PLSQL: hello"), logged);
            assertEquals(1, enables);
            assertFalse(enabled);

            InvocationContext.getLocalContext().setUserId(8L);
            // User 8 does not match, so enables stays at 1 and nothing more is logged.
            work.work("quiet");
            assertEquals(1, enables);
            assertEquals(1, logged.size());

            InvocationContext.getLocalContext().setUserId(7L);
            try {
                // The failing call is still traced: its line is logged before the error reaches
                // the caller, and tracing is switched off despite the exception.
                work.work("boom");
                fail();
            } catch (CustomDBError e) {
                assertEquals(20002, e.getErrorCode());
            }
            assertEquals(Arrays.asList("PLSQL: hello", "PLSQL: boom"), logged);
            assertFalse(enabled);

            // With no filters every call is traced, so even user 8 raises enables from 2 to 3.
            interceptor.clearFilters();
            InvocationContext.getLocalContext().setUserId(8L);
            work.work("again");
            assertEquals(3, enables);
            assertEquals("PLSQL: again", logged.get(2));
        } finally {
            log.removeAppender(appender);
            log.setLevel(level);
            InvocationContext.clearLocalContext();
        }
    }

    @Test
    public void captureGivesBackItsConnectionAndStatement() throws Exception {
        // A BoneCP pool of at most three connections with no release helper threads, so a returned
        // connection is released at once and getTotalLeased reflects it immediately.
        final BoneCPDataSource ds = new BoneCPDataSource();
        ds.setDriverClass(OracleStandIn.class.getName());
        ds.setJdbcUrl(OracleStandIn.url("plsqldebugpool"));
        ds.setUsername("sa");
        ds.setPassword("");
        ds.setPartitionCount(1);
        ds.setMinConnectionsPerPartition(1);
        ds.setMaxConnectionsPerPartition(3);
        ds.setReleaseHelperThreads(0);
        final Logger log = Logger.getLogger(PLSQLDebugInterceptor.class);
        final Level level = log.getLevel();
        log.setLevel(Level.TRACE);
        try {
            final WorkDAO dao = workDAO(ds);
            final ProxyFactory factory = new ProxyFactory(dao);
            factory.addAdvice(new PLSQLDebugInterceptor());
            final Work work = (Work) factory.getProxy();

            // outside a transaction the capture borrows a connection of its own
            work.work("pooled");
            try {
                work.work("boom again");
                fail();
            } catch (CustomDBError expected) {
            }
            // Zero leased after both calls means neither the traced success nor the traced failure
            // kept a pooled connection.
            assertEquals(0, ds.getTotalLeased());

            // A direct connection wrapped in a dynamic proxy that records every Statement it
            // creates, so the test can check what capturePLSQLOutput does with its statement.
            final Connection c = DriverManager.getConnection(OracleStandIn.url("plsqldebugpool"), "sa", "");
            final List<Statement> prepared = new ArrayList<Statement>();
            final Connection noted = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Connection.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                            try {
                                final Object ret = m.invoke(c, args);
                                if (ret instanceof Statement)
                                    prepared.add((Statement) ret);
                                return ret;
                            } catch (InvocationTargetException e) {
                                // Rethrowing the target exception keeps the proxy transparent:
                                // callers see the driver's own SQLException, not
                                // InvocationTargetException.
                                throw e.getTargetException();
                            }
                        }
                    });
            try {
                BUFFER.add("line");
                // One queued line comes back as a one-element list; the empty buffer's status 1
                // ends the read.
                assertEquals(Arrays.asList("line"), PLSQLDebug.capturePLSQLOutput(noted));
                assertEquals(1, prepared.size());
                // Exactly one statement serves the whole read, and it is closed by the time
                // capture returns.
                assertTrue(prepared.get(0).isClosed());
            } finally {
                c.close();
            }
        } finally {
            log.setLevel(level);
            ds.close();
        }
    }
}
