/*
 * Checks the expiring caches directly and the caching interceptor through a Spring context.
 * RatesImpl counts every real call in one shared counter and appends the count to the currency. A
 * repeated value therefore means a cache hit, and a new number means the method ran. The local
 * invocation context is cleared after each test, so an application name set in one test cannot
 * reach another.
 */
package com.brarolix.mt.commons.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brarolix.mt.commons.vo.InvocationContext;

public class InMemoryCachingTest {

    public interface Rates {
        String getRate(String currency);

        String getBillingRate(String currency);
    }

    public static class RatesImpl implements Rates {
        final AtomicInteger calls = new AtomicInteger();

        @Cacheable
        public String getRate(String currency) {
            return currency + calls.incrementAndGet();
        }

        @Cacheable(application = "billing")
        public String getBillingRate(String currency) {
            return currency + calls.incrementAndGet();
        }
    }

    @After
    public void clearContext() {
        InvocationContext.clearLocalContext();
    }

    @Test
    public void entriesExpire() throws Exception {
        // Both cache kinds must pass the same checks.
        for (AbstractExpiringCache<String, String, ?> cache : new AbstractExpiringCache[] { new SimpleCache<String, String>(),
                new SoftReferenceObjectCache<String, String>(60000) }) {
            cache.store("short", "s", 50);
            cache.store("default", "d");
            // A timeout of 0 leaves nothing to find.
            cache.store("zero", "z", 0);
            // -1 means the entry never expires.
            cache.store("forever", "f", -1);
            assertEquals("s", cache.lookup("short"));
            assertNull(cache.lookup("zero"));
            // Three, not four: the zero-timeout entry is not counted.
            assertEquals(3, cache.getSize());
            // The pause outlasts the short entry's timeout of 50 but not the default one, so only
            // short is gone and two entries remain.
            Thread.sleep(80);
            assertNull(cache.lookup("short"));
            assertEquals(2, cache.getSize());
            assertEquals("d", cache.lookup("default"));
            assertEquals("f", cache.lookup("forever"));

            cache.setTimeoutSeconds(-1);
            assertEquals(-1, cache.getTimeoutSeconds());
            cache.clear();
            assertEquals(0, cache.getSize());
        }
    }

    @Test
    public void interceptorCachesAnnotatedMethodsAndFlagsHits() {
        final ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("com/brarolix/mt/commons/cache/caching-interceptor.xml");
        try {
            final Rates rates = ctx.getBean(Rates.class);
            final InvocationContext ic = InvocationContext.getLocalContext();
            ic.setApplicationName("shop");

            assertEquals("USD1", rates.getRate("USD"));
            // The flag on the context tells whether the last call was served from the cache: FALSE
            // for the first USD call, TRUE for the repeat.
            assertEquals(Boolean.FALSE, ic.getCachedFlag());
            assertEquals("USD1", rates.getRate("USD"));
            assertEquals(Boolean.TRUE, ic.getCachedFlag());
            assertEquals("EUR2", rates.getRate("EUR"));
            // Two entries, one per currency: the argument is part of the key.
            assertEquals(2, ctx.getBean(SimpleCache.class).getSize());

            // cached only for the application the annotation names
            assertEquals("USD3", rates.getBillingRate("USD"));
            assertEquals("USD4", rates.getBillingRate("USD"));
            ic.setApplicationName("billing");
            // Once the context names billing, the fifth real call is stored and the next call
            // returns it.
            assertEquals("USD5", rates.getBillingRate("USD"));
            assertEquals("USD5", rates.getBillingRate("USD"));
        } finally {
            ctx.close();
        }
    }
}
