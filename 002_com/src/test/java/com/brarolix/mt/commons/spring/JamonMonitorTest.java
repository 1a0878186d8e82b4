/*
 * Checks the JAMon monitors that EnhJamonPerformanceMonitorInterceptor records around the worker
 * bean of jamon-context.xml. These are the hits per method, the total over all calls, the
 * exception summary and detail rows, and the buffer listeners. setUp resets JAMon's global
 * monitors and exception detail before building the context, so counts start at zero in each test.
 * The second test changes the interceptor's settings at run time.
 */
package com.brarolix.mt.commons.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.apache.log4j.MDC;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.jamonapi.CompositeListener;
import com.jamonapi.JAMonBufferListener;
import com.jamonapi.JAMonListener;
import com.jamonapi.ListenerType;
import com.jamonapi.MonitorFactory;
import com.jamonapi.proxy.EnhJamonPerformanceMonitorInterceptor;
import com.jamonapi.proxy.MonProxyFactory;

/**
 * EnhJamonPerformanceMonitorInterceptor around a bean wired as in jamon-context.xml.
 */
public class JamonMonitorTest {

    /**
     * call always succeeds and run always throws, so the first test gets two successful calls and
     * one failure.
     */
    public static class Worker implements Callable<String>, Runnable {
        public String call() { return "done"; }
        public void run() { throw new IllegalStateException("run failed"); }
    }

    /**
     * Monitor names lack the com.brarolix. prefix, which the configured interceptor drops; with
     * the prefix setting cleared, the full name appears.
     */
    private static final String CALL = "mt.commons.spring.JamonMonitorTest$Worker.call";
    private static final String RUN = "mt.commons.spring.JamonMonitorTest$Worker.run";

    private ClassPathXmlApplicationContext ctx;

    @Before
    public void setUp() {
        MonitorFactory.reset();
        MonProxyFactory.resetExceptionDetail();
        ctx = new ClassPathXmlApplicationContext("com/brarolix/mt/commons/spring/jamon-context.xml");
    }

    @After
    public void tearDown() {
        ctx.close();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void recordsCallsAllCallsAndExceptions() throws Exception {
        // The proxy exposes both interfaces, so the same object is later cast to Runnable.
        Callable<String> worker = ctx.getBean("worker", Callable.class);
        assertEquals("done", worker.call());
        assertEquals("done", worker.call());
        // Set for the failing call only; its value appears in the exception detail row.
        MDC.put("USER_ID", "u1");
        try {
            ((Runnable) worker).run();
            fail();
        } catch (IllegalStateException expected) {
        } finally {
            MDC.remove("USER_ID");
        }

        // Hits are doubles, hence the delta of 0.
        assertEquals(2, MonitorFactory.getMonitor(CALL, "ms.").getHits(), 0);
        assertEquals(1, MonitorFactory.getMonitor(RUN, "ms.").getHits(), 0);
        // The ALL monitor counts every intercepted call: 2 plus 1 makes 3.
        assertEquals(3, MonitorFactory.getMonitor(EnhJamonPerformanceMonitorInterceptor.ALL, "ms.").getHits(), 0);
        // The exception summary monitor is named "!! " plus the exception class, with units
        // Exception.
        assertEquals(1, MonitorFactory.getMonitor("!! java.lang.IllegalStateException", "Exception").getHits(), 0);

        Object[][] rows = MonProxyFactory.getExceptionDetail();
        assertEquals(1, rows.length);
        // Column 2 holds the stack trace; column 3 holds the method and the MDC entries.
        assertTrue(String.valueOf(rows[0][2]), String.valueOf(rows[0][2]).startsWith("java.lang.IllegalStateException: run failed\n"));
        assertEquals(JamonMonitorTest.class.getName() + "$Worker.run()\nUSER_ID     :u1", rows[0][3].toString());

        // each monitor has its own FIFO buffer and one buffer shared by both
        ListenerType callValue = MonitorFactory.getMonitor(CALL, "ms.").getListenerType("value");
        ListenerType runValue = MonitorFactory.getMonitor(RUN, "ms.").getListenerType("value");
        assertEquals(2, ((JAMonBufferListener) callValue.getListener("FIFOBuffer")).getRowCount());
        assertEquals(1, ((JAMonBufferListener) runValue.getListener("FIFOBuffer")).getRowCount());
        // the shared one is renamed _SharedFIFOBuffer<n> by JAMon, so it is taken by position
        JAMonListener shared = ((CompositeListener) callValue.getListener()).getListener(1);
        assertSame(shared, ((CompositeListener) runValue.getListener()).getListener(1));
        // The shared buffer saw all three calls.
        assertEquals(3, ((JAMonBufferListener) shared).getRowCount());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void switchesOffPrefixAllCallsAndExceptionTracking() throws Exception {
        // Settings changed on the live interceptor apply to the next call.
        EnhJamonPerformanceMonitorInterceptor interceptor = ctx.getBean(EnhJamonPerformanceMonitorInterceptor.class);
        interceptor.setIgnorePrefix(null);
        interceptor.setMonitorNameForAllCalls(null);
        interceptor.setTrackExceptionsSummary(false);
        interceptor.setTrackExceptionsDetails(false);

        Runnable worker = ctx.getBean("worker", Runnable.class);
        try {
            worker.run();
            fail();
        } catch (IllegalStateException expected) {
        }
        // With no prefix to drop, the monitor has the full class name.
        assertEquals(1, MonitorFactory.getMonitor("com.brarolix." + RUN, "ms.").getHits(), 0);
        assertFalse(MonitorFactory.exists(RUN, "ms."));
        assertFalse(MonitorFactory.exists(EnhJamonPerformanceMonitorInterceptor.ALL, "ms."));
        assertFalse(MonitorFactory.exists("!! java.lang.IllegalStateException", "Exception"));
        Object[][] rows = MonProxyFactory.getExceptionDetail();
        // The detail may be null or empty when nothing was recorded.
        assertTrue(rows == null || rows.length == 0);
    }
}
