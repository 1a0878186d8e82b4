/*
 * Wires OpsImpl behind the proxies of aop-context.xml. Through a log4j appender on the OpsImpl
 * logger, it checks the trace lines, the invocation id in the MDC, the self proxy and the
 * exception handling. setUp builds a new context and attaches the appender before any call, and
 * tearDown closes the context and resets the logger. traceSupportFormatsAndCutsTraces uses
 * TraceSupport directly, without the context.
 */
package com.brarolix.mt.commons.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.transaction.CannotCreateTransactionException;

import com.brarolix.mt.commons.dao.UnexpectedDBError;

/**
 * The AOP helpers around a bean wired as in aop-context.xml.
 */
public class AopHelpersTest {

    /**
     * fail and failQuietly have the same body; only the method name differs, which lets the
     * configuration exclude one of them from error logging.
     */
    public interface Ops {
        String echo(String s, List<Integer> list, Object[] arr);
        String nested();
        void fail(Throwable t) throws Throwable;
        void failQuietly(Throwable t) throws Throwable;
        void pause(long ms) throws InterruptedException;
    }

    public static class OpsImpl implements Ops, ApplicationContextAware, EventListener {
        private ApplicationContext ctx;
        public void setApplicationContext(ApplicationContext ctx) { this.ctx = ctx; }
        /**
         * Returns the invocation id the interceptor placed in the MDC for this call, so callers
         * can compare ids.
         */
        public String echo(String s, List<Integer> list, Object[] arr) { return (String) MDC.get(SetMDCInterceptor.INV_ID); }
        public String nested() {
            // The inner echo goes through the self proxy, so the interceptors run for it too; the
            // result is the outer id, a slash, then the inner id.
            return MDC.get(SetMDCInterceptor.INV_ID) + "/" + ProxyUtils.getSelfProxy(ctx, Ops.class, this).echo("in", null, null);
        }
        public void fail(Throwable t) throws Throwable { throw t; }
        public void failQuietly(Throwable t) throws Throwable { throw t; }
        public void pause(long ms) throws InterruptedException { Thread.sleep(ms); }
    }

    private ClassPathXmlApplicationContext ctx;
    private Ops ops;
    private final StringWriter log = new StringWriter();
    private WriterAppender appender;

    @Before
    public void setUp() {
        // %p %m%n yields lines such as "TRACE Entering ..." that the assertions search for.
        appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
        Logger.getLogger(OpsImpl.class).addAppender(appender);
        // TRACE on this logger turns tracing on; as the assertions show, the interceptors log
        // under the target class.
        Logger.getLogger(OpsImpl.class).setLevel(Level.TRACE);
        ctx = new ClassPathXmlApplicationContext("com/brarolix/mt/commons/spring/aop-context.xml");
        ops = ctx.getBean("ops", Ops.class);
    }

    @After
    public void tearDown() {
        ctx.close();
        Logger.getLogger(OpsImpl.class).removeAppender(appender);
        // A null level makes the logger inherit its level again.
        Logger.getLogger(OpsImpl.class).setLevel(null);
    }

    @Test
    public void tracesCallsAndSharesOneInvocationId() throws Exception {
        List<Integer> sixty = new ArrayList<Integer>();
        // This gives 60 elements, more than the 50 that the default TraceSupport prints.
        for (int i = 0; i < 60; i++) sixty.add(i);

        ops.echo("abc", sixty, new Object[] { "x", null });
        // The id is removed from the MDC once the outermost call returns.
        assertNull(MDC.get(SetMDCInterceptor.INV_ID));

        String impl = OpsImpl.class.getName();
        String out = log.toString();
        // default TraceSupport: quoted strings, a list cut after 50 elements
        assertTrue(out, out.contains("TRACE Entering " + impl + ".echo(\"abc\" ; java.util.ArrayList{0, 1, 2,"));
        assertTrue(out, out.contains(", 49, ... <length=60>} ; {\"x\", <null>})"));

        // milliseconds print as a three-digit fraction: 60 ms is 0.060 sec.
        long start = System.currentTimeMillis();
        ops.pause(60);
        long outer = System.currentTimeMillis() - start;
        // Captures the seconds printed for the pause call.
        Matcher m = Pattern.compile("TRACE Exiting \\S+\\$OpsImpl\\.pause ; spent (\\d+\\.\\d+) sec\\.").matcher(log.toString());
        assertTrue(log.toString(), m.find());
        double spentMs = Double.parseDouble(m.group(1)) * 1000;
        // Worked case: 0.060 sec becomes 60 ms. It must be at least 59 and at most the time
        // measured around the call here.
        assertTrue(m.group(), spentMs >= 59 && spentMs <= outer);

        // the nested call through the self proxy keeps the outer invocation id
        String[] ids = ops.nested().split("/");
        // The nested call kept the outer id.
        assertEquals(ids[0], ids[1]);
        assertNull(MDC.get(SetMDCInterceptor.INV_ID));
        // There are two entries: the plain echo call and the one made inside nested.
        assertEquals(2, StringUtils.countMatches(log.toString(), "Entering " + impl + ".echo("));

        // Unwrapping the proxy returns the opsTarget bean itself.
        assertSame(ctx.getBean("opsTarget"), ProxyUtils.getTargetObject(ops));
        try {
            // Asking for a proxy by an interface that no proxy implements throws
            // IllegalStateException.
            ProxyUtils.getSelfProxy(ctx, EventListener.class, ctx.getBean("opsTarget", EventListener.class));
            fail("no proxy implements EventListener");
        } catch (IllegalStateException expected) {
        }

        // trace off: the call proceeds without a line
        Logger.getLogger(OpsImpl.class).setLevel(Level.INFO);
        // Nothing may be appended while TRACE is off.
        int len = log.toString().length();
        assertNotNull(ops.echo("quiet", null, null));
        assertEquals(len, log.toString().length());
    }

    @Test
    public void exceptionsAreLoggedTranslatedOrExcluded() throws Throwable {
        // Translated DAO failures become an UnexpectedDBError. Its message begins with the simple
        // class name and the message, and its cause is the SQLException under the Spring
        // exception.
        SQLException sqlEx = new SQLException("ORA-01403: no data found");
        try {
            ops.fail(new DataRetrievalFailureException("no row", sqlEx));
            fail();
        } catch (UnexpectedDBError e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("DataRetrievalFailureException: no row"));
            assertSame(sqlEx, e.getCause());
        }
        String out = log.toString();
        // The error line names the interface method and its argument types.
        assertTrue(out, out.contains("ERROR Exception intercepted in " + Ops.class.getName() + ".fail(org.springframework.dao.DataRetrievalFailureException"));

        assertThrown(new CannotCreateTransactionException("no tx"), UnexpectedDBError.class);
        // other Spring and plain exceptions pass unchanged
        Throwable nre = new BeanCreationException("not a DAO failure");
        assertSame(nre, thrown(nre));

        // excluded by message, by type and by method: nothing logged
        int errors = StringUtils.countMatches(log.toString(), "ERROR ");
        // The ERROR count was taken before these three excluded cases, which must add no ERROR
        // line.
        assertThrown(new IllegalStateException("an expected failure"), IllegalStateException.class);
        assertThrown(new ValidationException("form"), ValidationException.class);
        try {
            ops.failQuietly(new IllegalStateException("quiet"));
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(errors, StringUtils.countMatches(log.toString(), "ERROR "));

        // an Error is logged at fatal
        assertThrown(new AssertionError("broken"), AssertionError.class);
        // Errors, unlike exceptions, are logged at FATAL with this marker.
        assertTrue(log.toString().contains("FATAL ** Serious error intercepted ** in " + Ops.class.getName() + ".fail("));
    }

    @Test
    public void traceSupportFormatsAndCutsTraces() {
        // As the first asserts show, the defaults cut strings at 1000 characters and arrays at 50
        // elements, each followed by the full length.
        TraceSupport ts = new TraceSupport();
        String big = StringUtils.repeat("a", 1500);
        long[] longs = new long[60];
        String s = ts.appendInvocationDetails(new StringBuilder(), "C", "m", new Object[] { big, longs }, true).toString();
        assertTrue(s, s.startsWith("C.m(\"" + StringUtils.repeat("a", 1000) + "... <length=1500>\" ; {0, 0,"));
        assertTrue(s, s.endsWith(", 0, ... <length=60>})"));

        // A limit of 0 leaves arrays uncut; afterPropertiesSet is called after the setter, as a
        // container would call it.
        ts.setArrayLimit(0);
        ts.afterPropertiesSet();
        s = ts.appendInvocationDetails(new StringBuilder(), "C", "m", new Object[] { longs }, true).toString();
        assertFalse(s, s.contains("length="));

        Exception e = new Exception("x");
        // Three frames: a normal one, a proxy frame with no source, and one after it.
        e.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("a.B", "m", "B.java", 1),
                new StackTraceElement("$Proxy12", "m", null, -1),
                new StackTraceElement("c.D", "n", "D.java", 2) });
        // With true, the trace ends at the proxy frame, so c.D is missing; with false, all frames
        // are kept.
        String trace = ts.getExceptionTrace(e, true);
        assertTrue(trace, trace.startsWith("java.lang.Exception: x\na.B.m(B.java:1)\n$Proxy12.m"));
        assertFalse(trace, trace.contains("c.D"));
        assertTrue(ts.getExceptionTrace(e, false).contains("c.D.n(D.java:2)"));
    }

    /**
     * Returns whatever ops.fail throws, Errors included; if nothing is thrown, it throws its own
     * AssertionError.
     */
    private Throwable thrown(Throwable t) {
        try {
            ops.fail(t);
        } catch (Throwable e) {
            return e;
        }
        throw new AssertionError("nothing thrown");
    }

    /**
     * Passes when the thrown object is an instance of the expected class.
     */
    private void assertThrown(Throwable t, Class<?> expected) {
        Throwable e = thrown(t);
        assertTrue(e.toString(), expected.isInstance(e));
    }
}
