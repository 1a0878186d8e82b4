/*
 * Integration tests for a Redis-backed Spring cache, run against a live redis-server. Before the
 * class runs, a server is started on a free port unless redis.port is set, and the XML context is
 * loaded once Redis answers a ping. The Catalog bean from that context is the cached service.
 * Every real call to it appends a rising call count, so a repeated suffix shows a cache hit.
 * Before each test, the known keys are deleted and the counter and invocation context are reset.
 * The tests cover key names and TTLs, per-user hash groups evicted by wildcard, CachingSupport
 * bulk fetch, store and evict, key generation, and the pass-through behaviour of a dummy host.
 */
package com.brarolix.mt.commons.spring_cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.cache.Cache.ValueWrapper;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.brarolix.mt.commons.vo.InvocationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Runs against a redis-server started here on a free port, or against the one at -Dredis.port
 * (and -Dredis.host) when that is given.
 */
public class RedisCacheTest {

    /**
     * The bean is looked up from the context by this interface, and CachingSupport resolves
     * getItem through it.
     */
    public interface Catalog {
        String getItem(Long id);

        String getHotItem(Long id);

        String findByNames(List<String> names);

        String getLicense(Long userId, String kind);

        void evictLicenses(Long userId);
    }

    public static class CatalogImpl implements Catalog {
        /**
         * Static so one count is shared across every call. It is reset before each test, so "#n"
         * is the n-th real execution in that test.
         */
        static final AtomicInteger calls = new AtomicInteger();

        @CacheDefault
        public String getItem(Long id) {
            return "item" + id + "#" + calls.incrementAndGet();
        }

        @CacheDefault(ttlMins = 2)
        public String getHotItem(Long id) {
            return "hot" + id + "#" + calls.incrementAndGet();
        }

        @CacheDefault
        public String findByNames(List<String> names) {
            return names + "#" + calls.incrementAndGet();
        }

        /**
         * Results are stored as fields of one hash per user: getLicense(42, "pro") goes to hash
         * /seg/userLicense/42, field license/pro, with a 300-second TTL. A null userId is not
         * stored at all.
         */
        @CacheUserLicense(template = "#a2", ttlMins = 5)
        public String getLicense(Long userId, String kind) {
            return kind + "@" + userId + "#" + calls.incrementAndGet();
        }

        /**
         * For userId 42 the SpEL key is '/seg/userLicense/42~*', and the test expects it to delete
         * that user's whole hash.
         */
        @CacheEvict(value = "defaultCache", key = "'/seg/userLicense/' + #p0 + '~*'")
        public void evictLicenses(Long userId) {
        }
    }

    /**
     * Runtime retention is required for the annotation to be readable by reflection when keys are
     * generated.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Keyed {
    }

    /** Makes "keyed/<first argument>" for methods annotated {@link Keyed}. */
    public static class KeyedGenerator implements AnnotationBasedKeyGenerator {
        public Collection<Class<? extends Annotation>> annotationClasses() {
            return Collections.<Class<? extends Annotation>> singleton(Keyed.class);
        }

        /**
         * getKeyed takes exactly one argument, which satisfies this minimum.
         */
        public int minNumberOfArgs() {
            return 1;
        }

        public String prefix() {
            return "keyed/";
        }

        /**
         * Uses only the first argument. The test expects the cache prefix, then "keyed/", to go
         * before it, so argument 5 gives ...shop:keyed/5.
         */
        public Object generate(Object target, Method method, Object... params) {
            return String.valueOf(params[0]);
        }
    }

    public static class Keys {
        @Keyed
        @CacheDefault(ttlMins = 3)
        public String getKeyed(Long id) {
            return null;
        }

        /**
         * Same template as getLicense but parsed as SpEL. A null kind leaves the field part as
         * just licenseOf, with no "/kind".
         */
        @CacheUserLicense(template = "#a2", expressionType = TemplateParser.ExprType.SPEL)
        public String getLicenseOf(Long userId, String kind) {
            return null;
        }
    }

    private static Process server;
    private static Jedis redis;
    private static ClassPathXmlApplicationContext ctx;
    private static Catalog catalog;

    @BeforeClass
    public static void startRedisAndContext() throws Exception {
        if (System.getProperty("redis.port") == null) {
            // Port 0 makes the OS choose a free port. The socket is closed before the server
            // starts so that redis-server can bind the port itself.
            final ServerSocket socket = new ServerSocket(0);
            final String port = String.valueOf(socket.getLocalPort());
            socket.close();
            // --save "" and --appendonly no turn off Redis persistence, so the throwaway server
            // writes no data files. Its output goes to target/redis-test.log.
            server = new ProcessBuilder("redis-server", "--port", port, "--bind", "127.0.0.1", "--save", "", "--appendonly", "no")
                    .redirectErrorStream(true).redirectOutput(new File("target/redis-test.log")).start();
            System.setProperty("redis.port", port);
        }
        redis = new Jedis(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port"));
        // Retries every 100 ms while the server starts. The exception is rethrown on the 51st
        // failed ping (i == 50), about five seconds in.
        for (int i = 0;; i++) {
            try {
                redis.ping();
                break;
            } catch (JedisConnectionException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The context is created only after Redis answers, so the cache beans see a running
        // server.
        ctx = new ClassPathXmlApplicationContext("com/brarolix/mt/commons/spring_cache/redis-cache.xml");
        catalog = ctx.getBean(Catalog.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The context is closed before the server is stopped, and only when setup got that far.
        if (ctx != null) {
            ctx.close();
        }
        if (server != null) {
            server.destroy();
            server.waitFor();
            // The port property is cleared only when this class set it, leaving a user-supplied
            // redis.port in place.
            System.clearProperty("redis.port");
        }
    }

    @Before
    public void removeKeys() {
        for (String pattern : new String[] { "shop:*", "/seg/userLicense/*", "%%IGNORE%%" }) {
            for (String key : redis.keys(pattern)) {
                redis.del(key);
            }
        }
        CatalogImpl.calls.set(0);
        // Clearing the context stops cachedFlag() from reporting a call left over from an earlier
        // test.
        InvocationContext.clearLocalContext();
    }

    /**
     * FALSE after a call that ran the method, TRUE after one served from the cache, per the
     * assertions below.
     */
    private static Boolean cachedFlag() {
        return InvocationContext.getLocalContext().getCachedFlag();
    }

    private static void assertTtl(String key, long max) {
        final long ttl = redis.ttl(key);
        // Allows ten seconds of elapsed time: for max 600, any TTL from 591 to 600 passes.
        assertTrue(key + " ttl " + ttl, ttl > max - 10 && ttl <= max);
    }

    @Test
    public void cachedCallsHitMissAndExpire() {
        assertEquals("item7#1", catalog.getItem(7L));
        assertEquals(Boolean.FALSE, cachedFlag());
        assertEquals("item7#1", catalog.getItem(7L));
        assertEquals(Boolean.TRUE, cachedFlag());
        assertEquals("item8#2", catalog.getItem(8L));
        // getItem(7L) is stored under shop:item/7, built from the shop: prefix, the method name
        // without get, and the argument.
        assertTtl("shop:item/7", 600); // the cache's default of 10 minutes

        assertEquals("hot7#3", catalog.getHotItem(7L));
        assertEquals("hot7#3", catalog.getHotItem(7L));
        assertTtl("shop:hotItem/7", 120); // ttlMins of the annotation

        // an argument whose type is not simple is keyed by Spring's DefaultKeyGenerator
        assertEquals("[a, b]#4", catalog.findByNames(Arrays.asList("a", "b")));
        // A different but equal List gives the same key shop:byNames/[a, b], so the second call
        // still returns #4.
        assertEquals("[a, b]#4", catalog.findByNames(new ArrayList<String>(Arrays.asList("a", "b"))));
        assertTrue(redis.exists("shop:byNames/[a, b]"));
    }

    @Test
    public void groupsEvictByWildcardAndIgnoredCallsAreNotStored() {
        assertEquals("pro@42#1", catalog.getLicense(42L, "pro"));
        assertEquals("basic@42#2", catalog.getLicense(42L, "basic"));
        assertEquals("pro@43#3", catalog.getLicense(43L, "pro"));
        // A repeated (42, "pro") is a hit and returns the first result, #1, so the hash for 42
        // holds exactly two fields.
        assertEquals("pro@42#1", catalog.getLicense(42L, "pro"));
        assertEquals(new HashSet<String>(Arrays.asList("license/pro", "license/basic")), redis.hkeys("/seg/userLicense/42"));
        assertTtl("/seg/userLicense/42", 300);

        catalog.evictLicenses(42L);
        assertFalse(redis.exists("/seg/userLicense/42"));
        // Evicting user 42 leaves user 43's hash in place (#3 again), while 42 is computed anew
        // (#4).
        assertEquals("pro@43#3", catalog.getLicense(43L, "pro"));
        assertEquals("pro@42#4", catalog.getLicense(42L, "pro"));

        // no user id: the call is not cached, even though the annotation sets a TTL
        assertEquals("pro@null#5", catalog.getLicense(null, "pro"));
        assertEquals("basic@null#6", catalog.getLicense(null, "basic"));
        assertFalse(redis.exists("%%IGNORE%%"));
    }

    @Test
    public void cachingSupportFetchesAndStoresInBulk() throws Exception {
        final CachingSupport support = ctx.getBean(CachingSupport.class);
        final Method getItem = Catalog.class.getMethod("getItem", Long.class);
        final TLongObjectMap<String> data = new TLongObjectHashMap<String>();
        data.put(1, "one");
        data.put(2, "two");
        // Stores each id's value under the key getItem would use, so catalog.getItem(1L) then hits
        // without running the method.
        support.storeData(data, getItem, catalog);
        assertEquals("one", catalog.getItem(1L));
        assertEquals(Boolean.TRUE, cachedFlag());

        final TLongArrayList ids = new TLongArrayList(new long[] { 1, 2, 3 });
        // Ids 1, 2 and 3 are requested but only 1 and 2 are stored, so the map has 2 entries and
        // id 3 is simply absent.
        final TLongObjectMap<String> fetched = support.fetchDataMap(ids, String.class, getItem, catalog);
        assertEquals(2, fetched.size());
        assertEquals("two", fetched.get(2));
        assertNull(support.fetchData(3, String.class, getItem, catalog));
        // the extra arguments must fill the method's parameters
        assertTrue(support.fetchDataMap(ids, String.class, getItem, catalog, "extra").isEmpty());

        // Returns the number of keys removed: shop:item/1 and shop:item/2.
        assertEquals(2, support.evict("shop:item/*"));
        assertTrue(support.fetchDataMap(ids, String.class, getItem, catalog).isEmpty());
    }

    @Test
    public void keysCarryTheTtlOfALaterAnnotationAndSkipANullTemplate() throws Exception {
        final CustomKeyGenerator keyed = new CustomKeyGenerator("shop:", Collections.<AnnotationBasedKeyGenerator> singleton(new KeyedGenerator()));
        final Keys keys = new Keys();
        assertEquals("3\u2135shop:keyed/5", keyed.generate(keys, Keys.class.getMethod("getKeyed", Long.class), 5L));

        final Method licenseOf = Keys.class.getMethod("getLicenseOf", Long.class, String.class);
        final KeyGenerator generator = ctx.getBean(CustomKeyGenerator.class);
        assertEquals("/seg/userLicense/42~licenseOf/pro", generator.generate(keys, licenseOf, 42L, "pro"));
        assertEquals("/seg/userLicense/42~licenseOf", generator.generate(keys, licenseOf, 42L, null));
    }

    @Test
    public void clearLeavesOtherDatabasesAndAFailedWildcardEvictReturnsItsConnection() {
        final GroupingRedisCache cache = ctx.getBean(GroupingRedisCache.class);
        final Jedis other = new Jedis(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port"));
        try {
            // A second connection on database 1 shows that clear() removes only keys in the
            // cache's own database.
            other.select(1);
            other.set("elsewhere", "kept");
            assertEquals("item7#1", catalog.getItem(7L));
            cache.clear();
            assertFalse(redis.exists("shop:item/7"));
            assertEquals("kept", other.get("elsewhere"));
        } finally {
            other.del("elsewhere");
            other.disconnect();
        }

        // a plain value is no group, so the group lookup fails
        redis.set("shop:plain", "x");
        final int active = cache.getNumActiveJedisClientConnections();
        try {
            cache.evict("shop:plain~*");
            fail();
        } catch (JedisDataException expected) {
        }
        // The failed evict must not leave a pooled connection checked out.
        assertEquals(active, cache.getNumActiveJedisClientConnections());
    }

    @Test
    public void dummyHostPassesThroughAndPlainCachesFallBackPerKey() {
        // Built with host "dummy" and port 0, the cache is in pass-through mode: put stores
        // nothing and get returns null. Switching pass-through off is rejected.
        final GroupingRedisCache dummy = new GroupingRedisCache("dummy", 0, 0, new JedisPoolConfig());
        assertEquals("defaultCache", dummy.getName());
        assertTrue(dummy.isPassThrough());
        dummy.put("shop:item/1", "one");
        assertNull(dummy.get("shop:item/1"));
        try {
            dummy.setPassThrough(false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        final SimpleCacheManager manager = new SimpleCacheManager();
        manager.setCaches(Collections.singleton(dummy));
        manager.afterPropertiesSet();
        final CachingSupport support = new CachingSupport();
        support.setCacheManager(manager);
        // Through a pass-through cache, a bulk fetch comes back empty, and the group evict, clear
        // and pattern evict all do nothing.
        assertTrue(support.fetchData(new long[] { 1 }, String.class, null, null).isEmpty());
        dummy.evict("/seg/userLicense/42~*");
        dummy.clear();
        assertEquals(0, support.evict("shop:*"));

        // a name without '/' is the cache's name alone
        assertEquals("orders", new GroupingRedisCache("dummy", 0, 0, new JedisPoolConfig(), 10, "orders").getName());

        // a manager without caches: every call passes through
        final SimpleCacheManager none = new SimpleCacheManager();
        // With no cache registered, CachingSupport itself reports pass-through. Fetches return
        // null, and store and evict do nothing.
        none.setCaches(Collections.<GroupingRedisCache> emptySet());
        none.afterPropertiesSet();
        final CachingSupport noCache = new CachingSupport();
        noCache.setCacheManager(none);
        assertTrue(noCache.isPassThrough());
        assertNull(noCache.fetchData(1, String.class, null, null));
        noCache.storeData("one", 1, null, null);
        noCache.evict(Collections.singleton(1L), null, null);
        assertEquals(0, noCache.evict("shop:*"));

        // Wrapping a plain ConcurrentMapCache, bulk get and put fall back to one call per key. A
        // missing key maps to null, and pattern search is unsupported.
        final CacheDecorator<String> plain = new CacheDecorator<String>(new ConcurrentMapCache("plain"));
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("a", 1);
        plain.bulkPut(data);
        final Map<String, ValueWrapper> got = plain.bulkGet(Arrays.asList("a", "b"));
        assertEquals(1, got.get("a").get());
        assertTrue(got.containsKey("b") && got.get("b") == null);
        try {
            plain.findKeys("a*");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
