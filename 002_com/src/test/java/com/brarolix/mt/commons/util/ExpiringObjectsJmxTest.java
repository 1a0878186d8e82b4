/*
 * Exercises ExpiringObject caching through a subclass that counts its rebuilds. It then checks the
 * JMX beans a Spring context publishes for the expiring-object registry and for a string filter.
 * The first test follows the value across cache hits, markDirty, a failing refresh and a zero
 * refresh interval. The second reads and invokes MBean attributes and operations on the platform
 * server, and checks that both names are gone once the context closes. The cached flag lives in
 * the thread's InvocationContext, so that context is cleared after each test.
 */
package com.brarolix.mt.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brarolix.mt.commons.vo.InvocationContext;

public class ExpiringObjectsJmxTest {

    /**
     * Each create() returns the next call count, so the value from get() shows how often the
     * object was rebuilt; setting failing makes create() throw instead.
     */
    static class Counter extends ExpiringObject<Integer> {
        int calls;
        boolean failing;

        Counter(String key, long refreshIntervalMinutes) {
            super(key, refreshIntervalMinutes);
        }

        @Override
        protected Integer create() {
            if (failing) {
                throw new IllegalStateException("source down");
            }
            return ++calls;
        }
    }

    private static final String[] STRING_SIG = { String.class.getName() };

    @After
    public void clearContext() {
        // The cached flag is written into the thread-local context, so clearing it keeps one
        // test's flag from reaching the next test on the same thread.
        InvocationContext.clearLocalContext();
    }

    @Test
    public void expiringObjectCachesUntilDirtyOrExpiredAndKeepsTheLastGoodValue() throws Exception {
        final Counter hourly = new Counter("expiring.hourly", 60);
        assertEquals(Integer.valueOf(1), hourly.get());
        // The first get() built the value, so the flag reads FALSE; after the second get() it
        // reads TRUE.
        hourly.setCachedFlagBasedOnLastGet();
        assertEquals(Boolean.FALSE, InvocationContext.getLocalContext().getCachedFlag());
        assertEquals(Integer.valueOf(1), hourly.get());
        hourly.setCachedFlagBasedOnLastGet();
        assertEquals(Boolean.TRUE, InvocationContext.getLocalContext().getCachedFlag());

        hourly.markDirty();
        assertEquals(Integer.valueOf(2), hourly.get());
        // With failing set, the refresh forced by markDirty throws, yet get() must still return
        // the last good value 2.
        hourly.failing = true;
        hourly.markDirty();
        assertEquals(Integer.valueOf(2), hourly.get());

        // An interval of 0 disables caching, so after a short sleep the second get() rebuilds and
        // returns 2.
        final Counter uncached = new Counter("expiring.uncached", 0);
        uncached.get();
        Thread.sleep(2);
        assertEquals(Integer.valueOf(2), uncached.get());
    }

    @Test
    public void registryAndFilterAreManagedOverJmx() throws Exception {
        // The key is what the registry lists and clears below; the single get() leaves calls at 1.
        final Counter counter = new Counter("expiring.jmx", -1);
        counter.get();
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        final ObjectName registry = new ObjectName("mgh.mt-common:name=ExpiringObjectsRegistry");
        final ObjectName filter = new ObjectName("mgh.mt:name=GenericFilter,service=search");
        final ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("jmx-context.xml", getClass());
        try {
            assertTrue((Integer) server.getAttribute(registry, "RegistrySize") >= 1);
            assertTrue(((List<?>) server.invoke(registry, "info", null, null)).contains("expiring.jmx"));
            // Clearing one key refreshes only that object, taking calls from 1 to 2; clearing with
            // no argument refreshes every registered object and takes it to 3.
            assertEquals("Expiring object with key expiring.jmx refreshed successfully",
                    server.invoke(registry, "clear", new Object[] { "expiring.jmx" }, STRING_SIG));
            assertEquals(2, counter.calls);
            server.invoke(registry, "clear", null, null);
            assertEquals(3, counter.calls);

            assertEquals("[a, b, c]", server.getAttribute(filter, "FilterString"));
            assertEquals(Boolean.TRUE, server.invoke(filter, "add", new Object[] { "d" }, STRING_SIG));
            // add reports TRUE only when the value is new, so adding "d" a second time gives
            // FALSE.
            assertEquals(Boolean.FALSE, server.invoke(filter, "add", new Object[] { "d" }, STRING_SIG));
            assertEquals(Boolean.TRUE, server.invoke(filter, "remove", new Object[] { "a" }, STRING_SIG));
            // Setting FilterString to "e f" adds e and f to the existing b, c, d rather than
            // replacing them, as the expected "[b, c, d, e, f]" shows.
            server.setAttribute(filter, new Attribute("FilterString", "e f"));
            assertTrue(ctx.getBean(GenericStringFilter.class).contains("e"));
            assertEquals("[b, c, d, e, f]", server.getAttribute(filter, "FilterString"));
        } finally {
            ctx.close();
        }
        // Closing the context must unregister both MBeans.
        assertFalse(server.isRegistered(registry) || server.isRegistered(filter));
    }
}
