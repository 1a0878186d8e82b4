/*
 * Stores Spring cache entries in Redis through a Jedis pool. A plain key maps to a Redis string,
 * and a key with a group part before '~' maps to a field of a Redis hash named by the group. get,
 * put and evict of plain keys all go through bulkGet, bulkPut or bulkEvict. Those methods split
 * each key with splitKey, turn the parts into cached UTF-8 bytes, and send commands directly for
 * one key, or through a pipeline (reads) or a MULTI/EXEC transaction (writes) for several. Each
 * failure is counted by logError, and once the error limit is passed the shared volatile
 * passThrough flag makes bulk calls return at once until it is cleared over JMX. Counters, TTL
 * overrides and pool figures are exposed as managed attributes and operations.
 */
package com.brarolix.mt.commons.spring_cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.brarolix.mt.commons.lang.ArrayUtils;
import com.brarolix.mt.commons.util.IOUtils;
import com.brarolix.mt.commons.util.Trio;
import com.brarolix.mt.commons.util.UnexpectedServiceException;
import com.brarolix.mt.commons.util.Utils;
import com.brarolix.mt.commons.vo.InvocationContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.ObjectPool;
import org.springframework.cache.support.SimpleValueWrapper;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.serializer.support.DeserializingConverter;
import org.springframework.core.serializer.support.SerializingConverter;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.naming.SelfNaming;
import org.springframework.util.Assert;

import redis.clients.jedis.Client;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Pool;

/**
 * A Redis-based implementation of Spring Cache. Supports grouping of values by a common prefix using Redis Hashes. Supports TTL and Group-specific TTL. Supports
 * bulk-operations.
 * 
 * Enrolled with monitoring via spring management
 * 
 * 
 * Groups are visually represented by prepending your key with a Group-name followed by GROUP_KEY_SEP ('~')
 * 
 * Keys can be given a custom TTL by prepending the TTL in minutes followed by the TTL_KEY_SEP ('ℵ'). A TTL part that is not a number is logged and
 * ignored.
 */
@ManagedResource(objectName = "mgh.mt-common:name=GroupingRedisCache")
public class GroupingRedisCache implements FlexibleCache<String>, SelfNaming {

	public static final String CACHE_NAME = "defaultCache";
	public static final char GROUP_KEY_SEP = '~'; // group is followed by this character, then the key name within the group
	public static final char TTL_KEY_SEP = 'ℵ'; // ttl is followed by this character, then the key name
	public static final int DEFAULT_TTL_MINS = 30; // default 30 minutes TTL

	private static final int ERROR_LIMIT = 100; // how many failed requests before switching to PASSTHROUGH mode
	/**
	 * Formats lastErrorTimestamp; the doubled quote in the pattern prints one literal apostrophe.
	 * FastDateFormat can be shared across threads, unlike SimpleDateFormat.
	 */
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("MM/dd''yy HH:mm:ss");

	private final Log LOG = LogFactory.getLog(getClass());

	private final String cacheName;
	private final String applicationName;
	private JedisPool jedisPool;
	private int defaultTTLMins;

	/**
	 * False only for the "dummy" host, where jedisPool stays null; setPassThrough checks it before
	 * leaving passthrough mode.
	 */
	private final boolean connected;
	/**
	 * Volatile so that a switch made by logError or over JMX on one thread is seen by the next
	 * cache call on any other thread.
	 */
	private volatile boolean passThrough;

	/**
	 * Hits, misses and totalCnt count distinct keys fetched, not calls, so one bulkGet of 5 keys
	 * adds 5 to totalCnt.
	 */
	private AtomicLong hitsCnt = new AtomicLong();
	private AtomicLong missesCnt = new AtomicLong();
	private AtomicLong totalCnt = new AtomicLong();
	/**
	 * Sums the time spent in successful get, put and evict calls, so
	 * getAverageCachingOverheadMillis spreads write time over read keys too.
	 */
	private AtomicLong totalDurationMillis = new AtomicLong();
	private AtomicLong errorsCnt = new AtomicLong();
	private volatile Exception lastError;
	private volatile String lastErrorTimestamp;
	private final String redisHost;
	private final int redisPort;
	/**
	 * Maps a raw key prefix to TTL minutes; consulted by getTTLOverride on every stored entry and
	 * changed at runtime over JMX.
	 */
	private final Map<String, Integer> ttlOverrides = new ConcurrentHashMap<>(2, 0.75f, 1);
	/**
	 * Memoizes the UTF-8 bytes of key strings, holding at most 10,000 of them, so repeated keys
	 * are not re-encoded on each call.
	 */
	private final Cache<String, byte[]> keysCache;

	/**
	 * Spring's default converters use Java serialization, so stored values must be Serializable
	 * and readers need the same classes on their classpath.
	 */
	private Converter<Object, byte[]> objectToByteArr = new SerializingConverter();
	private Converter<byte[], Object> byteArrToObject = new DeserializingConverter();

	/**
	 * Read by reflection from the Jedis pool; stays null for the dummy host or if reflection
	 * fails, and the connection-count attributes then report -1.
	 */
	private ObjectPool internalPool;


	public GroupingRedisCache(String host, int port, int networkTimeoutMs, JedisPoolConfig config) {
		this(host, port, networkTimeoutMs, config, DEFAULT_TTL_MINS);
	}

	public GroupingRedisCache(String host, int port, int networkTimeoutMs, JedisPoolConfig config, int defaultTTLMins) {
		// The trailing '/' leaves the application part empty, so the application name becomes
		// "UNKNOWN".
		this(host, port, networkTimeoutMs, config, defaultTTLMins, CACHE_NAME + '/');
	}

	/**
	 * cacheName holds "name/application"; both parts feed getObjectName. The constructor checks
	 * the server with INFO, unless the host is "dummy".
	 */
	public GroupingRedisCache(String host, int port, int networkTimeoutMs, JedisPoolConfig config, int defaultTTLMins, String cacheName) {
		Assert.hasText(cacheName);
		// Example: "orders/shop" gives name "orders" and application "shop"; "orders" gives
		// "orders" and "UNKNOWN"; "/shop" gives "defaultCache" and "shop".
		int pos = cacheName.indexOf('/');
		if (pos < 0) {
			pos = cacheName.length();
		}

		this.cacheName = StringUtils.defaultIfEmpty(cacheName.substring(0, pos), CACHE_NAME);
		this.applicationName = StringUtils.defaultIfEmpty(StringUtils.substringAfter(cacheName, "/"), "UNKNOWN");

		LOG.info(String.format("Setting cacheName to %s and applicationName to %s", this.cacheName, this.applicationName));

		Assert.notNull(config);
		Assert.hasText(host);

		redisHost = host;
		redisPort = port;

		setDefaultTTLMins(defaultTTLMins);
		keysCache = CacheBuilder.newBuilder().recordStats().initialCapacity(10_000).maximumSize(10_000).concurrencyLevel(100).build();
		// The dummy host creates no pool, so connected stays false and passthrough can never be
		// switched off.
		if ("dummy".equalsIgnoreCase(redisHost)) {
			LOG.warn("redis host is set to DUMMY, cache will be in PASSTHROUGH mode permanently");
			connected = false;
			passThrough = true;
		} else {
			jedisPool = new JedisPool(config, host, port, networkTimeoutMs);
			try {
				// Pool keeps its commons-pool instance in a private field; reading it is the only
				// way here to get active and idle connection counts.
				Field f = Pool.class.getDeclaredField("internalPool");
				f.setAccessible(true);
				internalPool = (ObjectPool) f.get(jedisPool);
			} catch (Exception e) {
				LOG.error("Can't get insight into the internal pool", e);
			}

			connected = true;
			LOG.info(String.format("Connecting to redis server at %s:%s", redisHost, redisPort));
			// If the server can't be reached, info() throws UnexpectedServiceException out of the
			// constructor; only a blank reply leads to passthrough.
			String info = info();
			if (StringUtils.isBlank(info)) {
				LOG.error("Didn't get successful response from redis server, setting cache to PASSTHROUGH");
				passThrough = true;
			} else {
				LOG.info("Redis server responded OK, cache is ACTIVE");
				LOG.debug("Redis INFO response:\n" + info);
			}
		}
	}

	private void assertKey(Object key) {
		Assert.isInstanceOf(String.class, key, "only string keys are supported");
	}

	/**
	 * Returns (group or whole key, field within group or null, TTL minutes or null). Example:
	 * "15ℵuser~42" gives ("user", "42", 15), and "plain" gives ("plain", null, null).
	 */
	protected Trio<String, String, Integer> splitKey(Object keyObj, String action) {
		assertKey(keyObj);
		String key = (String) keyObj;

		Assert.hasText(key, "key is empty or blank");

		int ttlPos = key.indexOf(TTL_KEY_SEP);
		Integer ttlMins = null;
		// The separator must have text on both sides: "ℵkey" and "15ℵ" keep their 'ℵ' as part of
		// the key.
		if (ttlPos > 0 && ttlPos < key.length() - 1) {
			String s = key.substring(0, ttlPos);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Found custom TTL value of " + s + " minutes");
			}
			try {
				ttlMins = new Integer(s);
				// Zero counts as no custom TTL, so the override or the default applies instead.
				if (ttlMins == 0) {
					ttlMins = null;
				}
			} catch (NumberFormatException e) {
				// An unparsable TTL is only logged; the prefix is still stripped, so "abcℵx"
				// becomes key "x" with no custom TTL.
				LOG.error(String.format("Invalid custom TTL value: %s (part of the key: %s)", s, key), e);
			}
			key = key.substring(ttlPos + 1);
		}

		int groupPos = key.indexOf(GROUP_KEY_SEP);
		// A '~' at the first or last position doesn't form a group: "~a" and "a~" are stored as
		// global keys.
		boolean hasGroup = groupPos > 0 && groupPos < key.length() - 1;
		Trio<String, String, Integer> splitKey = hasGroup ? new Trio<String, String, Integer>(key.substring(0, groupPos), key.substring(groupPos + 1), ttlMins)
				: new Trio<String, String, Integer>(key, null, ttlMins);
		if (LOG.isDebugEnabled()) {
			LOG.debug(hasGroup ? String.format("%s key %s of group %s", action, splitKey.getSecond(), splitKey.getFirst())
					: String.format("%s global key %s", action, key));
		}
		return splitKey;
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Returned arrays are shared through keysCache with later callers, so they must not be
	 * modified.
	 */
	private byte[] stringToBytes(String s) {
		if (s == null) {
			return null;
		}
		byte[] b = keysCache.getIfPresent(s);
		if (b == null) {
			b = s.getBytes(UTF8);
			keysCache.put(s, b);
		}
		return b;
	}

	private Trio<byte[], byte[], Integer> getRedisKey(Trio<String, String, Integer> splitKey) {
		return new Trio<byte[], byte[], Integer>(
				stringToBytes(splitKey.getFirst()), 
				splitKey.getSecond() == null ? null : stringToBytes(splitKey.getSecond()),
				splitKey.getThird());
	}

	/**
	 * Null values are stored as an empty array, and an empty array reads back as null; this lets a
	 * cached null count as a hit.
	 */
	private byte[] convertValueToWire(Object value) {
		if (value == null) {
			return ArrayUtils.EMPTY_BYTE_ARRAY;
		}
		return objectToByteArr.convert(value);
	}

	private Object convertWireToValue(byte[] bytes) {
		// Only called with non-null replies; bulkGet treats a null reply as a miss before reaching
		// here.
		if (bytes.length == 0) {
			return null;
		}
		return byteArrToObject.convert(bytes);
	}

	// Cache interface

	@Override
	public String getName() {
		return cacheName;
	}

	@Override
	public Object getNativeCache() {
		return jedisPool;
	}

	private void logError(Object key, Exception ex, String op, String extraText) {
		long errors = errorsCnt.incrementAndGet();
		LOG.error(String.format("cache %s with key <%s> failed (error # %s), %s", op, key, errors, extraText), ex);
		lastError = ex;
		lastErrorTimestamp = DATE_FORMAT.format(System.currentTimeMillis());
		if (errors > ERROR_LIMIT) {
			LOG.error(String.format("Error limit of %s has been exceeded", ERROR_LIMIT));
			setPassThrough(true);
		}
	}

	@Override
	public org.springframework.cache.Cache.ValueWrapper get(final Object keyObj) {

		if (keyObj == null || keyObj == IGNORE_KEY) {
			return null;
		}

		assertKey(keyObj);
		// Passthrough gives null, and a Redis failure gives an empty map; both end as a null
		// wrapper, which Spring treats as a miss.
		Map<String, org.springframework.cache.Cache.ValueWrapper> res = this.bulkGet(Collections.singleton(keyObj.toString()));
		return (res == null || res.isEmpty()) ? 
				null 
				: res.values().iterator().next();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void put(final Object keyObj, final Object valueObj) {

		if (keyObj == null || keyObj == IGNORE_KEY) {
			return;
		}

		assertKey(keyObj);
		bulkPut(Collections.singletonMap(keyObj.toString(), valueObj));
	}

	@Override
	public void evict(final Object keyObj) {

		if (keyObj == null || keyObj == IGNORE_KEY) {
			return;
		}

		assertKey(keyObj);
		String k = keyObj.toString();
		// Keys ending in '*' go straight to matchingHashEvict, without bulkEvict's passthrough
		// check or error handling; with the "dummy" host (no pool) nothing is evicted. A global
		// key ending in '*' is deleted literally.
		if (k.endsWith("*")) {
			if (connected) {
				matchingHashEvict(k);
			}
		} else {
			this.bulkEvict(Collections.singleton(k));
		}
	}

	@Override
	@ManagedOperation
	public void clear() {
		LOG.info("Flushing the cache...");
		// The "dummy" host has no pool and nothing stored.
		if (!connected) {
			return;
		}

		Jedis jedis = jedisPool.getResource();
		try {
			// Keys carry no name of this cache, so FLUSHDB clears the database the pool uses; other
			// databases on the server stay.
			jedis.flushDB();
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	// FlexibleCache interface

	@Override
	public boolean supportsBulkOperations() {
		return true;
	}

	@Override
	public Map<String, org.springframework.cache.Cache.ValueWrapper> bulkGet(Collection<String> requestedKeys) {

		// Passthrough returns null, while a request holding only null or IGNORE_KEY keys returns
		// an empty map.
		if (passThrough || requestedKeys == null || requestedKeys.isEmpty()) {
			return null;
		}
		// Copies into a set to drop duplicates; the same unmodified set is iterated twice below,
		// so the replies line up with the keys in order.
		Set<String> keys = new HashSet<>(requestedKeys);
		keys.remove(null);
		keys.remove(IGNORE_KEY);
		if (keys.isEmpty()) {
			return Collections.emptyMap();
		}

		long startTime = System.currentTimeMillis();
		// One-element array so the catch block can name the key that was being handled when the
		// failure happened.
		final Object[] currentKey = new Object[1];

		Jedis jedis = jedisPool.getResource();
		try {
			totalCnt.addAndGet(keys.size());
			final boolean single = keys.size() == 1;
			// One key is read with a direct command; several keys are queued on a pipeline and all
			// replies are collected at once.
			PipelineAware pipelineAware = new PipelineAware(jedis, single);

			List<Object> results = null;

			try {
				for (String key : keys) {
					currentKey[0] = key;
					Trio<byte[], byte[], Integer> redisKey = getRedisKey(splitKey(key, "Fetching"));
					// In pipeline mode these calls return null placeholders; the real replies come
					// from closePipeline.
					Object redisValue = (redisKey.getSecond() == null) ? pipelineAware.get(redisKey.getFirst()) : pipelineAware.hGet(redisKey.getFirst(),
							redisKey.getSecond());

					if (single) {
						results = Collections.singletonList(redisValue);
					}
				}
			} finally {
				if (!single) {
					// Runs in finally so that queued replies are drained from the connection even
					// if splitting a later key threw.
					results = pipelineAware.closePipeline();
					// A reply count that differs from the key count would shift every value onto
					// the wrong key, so the whole batch is failed.
					if (results.size() != keys.size()) {
						throw new DataRetrievalFailureException(String.format("Bad pipeline result: expected %s responses but have %s", keys.size(),
								results.size()));
					}
				}
			}

			Map<String, org.springframework.cache.Cache.ValueWrapper> map = new HashMap<>(keys.size(), 1.0f);

			Iterator<Object> resultIter = results.iterator();

			for (String key : keys) {
				currentKey[0] = key;
				byte[] redisValue;
				try {
					redisValue = (byte[]) resultIter.next();
				} catch (ClassCastException e) {
					throw new DataRetrievalFailureException("Bad pipeline result: expected byte[] element", e);
				}

				org.springframework.cache.Cache.ValueWrapper value = null;
				if (redisValue != null) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Cache HIT  for key: %s", key));
					}
					// A stored null (empty bytes) is still a hit, wrapped as a SimpleValueWrapper
					// holding null.
					value = new SimpleValueWrapper(convertWireToValue(redisValue));
					hitsCnt.incrementAndGet();
					// Only single-key lookups report hit or miss through the thread's
					// InvocationContext; for bulk lookups one flag can't describe several keys.
					if (single) {
						InvocationContext.getLocalContext().setCachedFlag(true);
					}
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Cache MISS for key: %s", key));
					}
					missesCnt.incrementAndGet();
					if (single) {
						InvocationContext.getLocalContext().setCachedFlag(false);
					}
				}
				// Misses are put with a null wrapper, so every requested non-null key appears in
				// the result.
				map.put(key, value);
			}

			jedisPool.returnResource(jedis);

			totalDurationMillis.addAndGet(System.currentTimeMillis() - startTime);

			return map;
		} catch (Exception e) {
			// Any failure, such as connection loss, a bad key or deserialization, is logged and
			// counted; the connection is discarded as broken and the caller sees all misses.
			logError(currentKey[0], e, "GET", 
					"passing request through");
			jedisPool.returnBrokenResource(jedis);
			return Collections.emptyMap();
		}
	}

	@Override
	public void bulkPut(Map<String, ?> dataMap) {

		if (passThrough || dataMap == null || dataMap.isEmpty()) {
			return;
		}

		// Copying lets null and IGNORE_KEY entries be dropped without changing the caller's map.
		Map<String, Object> data = new HashMap<>(dataMap);
		data.remove(null);
		data.remove(IGNORE_KEY);
		if (data.isEmpty()) {
			return;
		}

		final Object[] currentKey = new Object[1];

		long startTime = System.currentTimeMillis();

		Jedis jedis = jedisPool.getResource();
		try {
			// Several entries are written in one MULTI/EXEC transaction so their sets and expiries
			// are applied together; one entry uses direct commands.
			MultiAware multiAware = new MultiAware(jedis, data.size() == 1);

			for (Map.Entry<String, ?> entry : data.entrySet()) {
				currentKey[0] = entry.getKey();
				Trio<byte[], byte[], Integer> redisKey = getRedisKey(splitKey(entry.getKey(), "Storing"));
				byte[] redisValue = convertValueToWire(entry.getValue());
				if (redisKey.getSecond() != null) {
					multiAware.hset(redisKey.getFirst(), redisKey.getSecond(), redisValue);
				} else {
					multiAware.set(redisKey.getFirst(), redisValue);
				}

				// Priority is JMX override, then the key's own TTL, then the default, in minutes
				// converted to seconds. Example: "15ℵuser~42" with no override gives 900 seconds.
				int ttl = Utils.firstNotNull(getTTLOverride(entry.getKey()), redisKey.getThird(), defaultTTLMins) * 60;

				// Zero or a negative value (from a key like "-5ℵx" or a negative override) sets no
				// expiry, so the entry persists.
				if (ttl > 0) {
					// Expiry applies to the Redis key, so for a grouped entry each put resets the
					// expiry of the whole group hash.
					multiAware.expire(redisKey.getFirst(), ttl);
				} else {
					LOG.info("Storing " + entry.getKey() + " forever!");
				}
			}

			multiAware.exec();

			jedisPool.returnResource(jedis);

			totalDurationMillis.addAndGet(System.currentTimeMillis() - startTime);
		} catch (Exception e) {
			// With a transaction, nothing queued before the failure is executed, as the message
			// says; in direct mode earlier commands have already run.
			logError(currentKey[0], e, "PUT", "nothing stored");
			jedisPool.returnBrokenResource(jedis);
		}
	}

	@Override
	public void bulkEvict(Collection<String> requestedKeys) {

		if (passThrough || requestedKeys == null || requestedKeys.isEmpty()) {
			return;
		}

		Set<String> keys = new HashSet<>(requestedKeys);
		keys.remove(null);
		keys.remove(IGNORE_KEY);
		if (keys.isEmpty()) {
			return;
		}

		final Object[] currentKey = new Object[1];

		long startTime = System.currentTimeMillis();

		Jedis jedis = jedisPool.getResource();
		try {
			// With several keys, or one key ending in '*', commands run directly without a
			// transaction, so hkeys can be used for wildcard fields.
			boolean useSingle = (keys.size() > 1 || (keys.size() == 1 && keys.iterator().next().endsWith("*")));
			MultiAware multiAware = new MultiAware(jedis, useSingle);

			for (String key : keys) {
				currentKey[0] = key;
				Trio<String, String, Integer> splitKey = splitKey(key, "Deleting");
				// A group field ending in '*' is a prefix match: "user~4*" removes every field of
				// hash "user" whose name starts with "4".
				if (splitKey.getSecond() != null && splitKey.getSecond().endsWith("*")) {
					matchingHashEvict(multiAware, splitKey.getFirst(), splitKey.getSecond().substring(0, splitKey.getSecond().lastIndexOf("*")));
				} else {
					Trio<byte[], byte[], Integer> redisKey = getRedisKey(splitKey);
					if (redisKey.getSecond() != null) {
						multiAware.hdel(redisKey.getFirst(), redisKey.getSecond());
					} else {
						multiAware.del(redisKey.getFirst());
					}
				}
			}
			multiAware.exec();
			jedisPool.returnResource(jedis);
			totalDurationMillis.addAndGet(System.currentTimeMillis() - startTime);
		} catch (Exception e) {
			logError(currentKey[0], e, "EVICT",
					"nothing evicted");
			jedisPool.returnBrokenResource(jedis);
		}
	}

	/**
	 * Handles single evict calls with '*'. Any RuntimeException propagates to the caller instead
	 * of being counted by logError.
	 */
	private void matchingHashEvict(String key) {
		Trio<String, String, Integer> splitKey = this.splitKey(key, "DeletingHash");
		final String firstKey = splitKey.getFirst();
		final String secondKey = splitKey.getSecond() == null ? null : splitKey.getSecond().substring(0, splitKey.getSecond().lastIndexOf("*"));
		if (LOG.isDebugEnabled())
			LOG.debug("matchingHashEvict: Looking for matching hashes " + secondKey + " on key " + firstKey);

		long startTime = System.currentTimeMillis();
		Jedis jedis = jedisPool.getResource();

		// No transaction, because the matching overload must read hkeys replies right away.
		MultiAware multiAware = new MultiAware(jedis, true);
		try {
			if (secondKey == null) {
				// A global key ending in '*' is deleted literally, as in bulkEvict.
				multiAware.del(stringToBytes(firstKey));
			} else {
				matchingHashEvict(multiAware, firstKey, secondKey);
			}
		} catch (RuntimeException e) {
			// A failed lookup or delete hands the connection back as broken and rethrows.
			jedisPool.returnBrokenResource(jedis);
			throw e;
		}

		multiAware.exec();
		jedisPool.returnResource(jedis);
		totalDurationMillis.addAndGet(System.currentTimeMillis() - startTime);
	}

	/**
	 * Reads all field names of the hash, then deletes the ones that start with secondKey in one
	 * hdel; an empty prefix matches every field.
	 */
	private void matchingHashEvict(MultiAware multiAware, String firstKey, String secondKey) {
		final List<byte[]> hashesToDelete = new ArrayList<byte[]>();
		for (String existingHash : multiAware.hkeys(firstKey)) {
			if (existingHash.startsWith(secondKey)) {
				if (LOG.isDebugEnabled())
					LOG.debug("matchingHashEvict: found matching hash: " + existingHash);
				hashesToDelete.add(stringToBytes(existingHash));
			}
		}
		// Skips the call when nothing matches, so hdel is never called with no fields.
		if (!hashesToDelete.isEmpty()) {
			if (LOG.isDebugEnabled())
				LOG.debug("matchingHashEvict: deleting " + hashesToDelete.size() + " hashes from key " + firstKey);
			multiAware.hdel(stringToBytes(firstKey), hashesToDelete.toArray(new byte[hashesToDelete.size()][]));
		}
	}

	@Override
	public Set<String> findKeys(String pattern) {
		// A blank pattern returns an empty set without contacting Redis.
		if (StringUtils.isBlank(pattern)) {
			return Collections.emptySet();
		}

		Jedis jedis = jedisPool.getResource();
		try {
			// Uses the Redis KEYS command with a glob pattern, which scans every key in the
			// database; hence the warn-level log of each call.
			Set<byte[]> rawKeys = jedis.keys(stringToBytes(pattern));
			LOG.warn(String.format("findKeys with pattern %s found %s keys", pattern, rawKeys.size()));
			Set<String> keys = new HashSet<>(rawKeys.size(), 1.0f);
			for (byte[] rawKey : rawKeys) {
				keys.add(new String(rawKey, UTF8));
			}
			return keys;
		} finally {
			jedisPool.returnResource(jedis);
		}
	}

	// manageable attributes

	@ManagedAttribute
	public int getDefaultTTLMins() {
		return defaultTTLMins;
	}

	@ManagedAttribute
	public final void setDefaultTTLMins(int defaultTTLMins) {
		// Zero is allowed and means entries without their own TTL or an override never expire;
		// negatives are rejected.
		Assert.isTrue(defaultTTLMins >= 0, "Invalid defaultTTLMins value");
		this.defaultTTLMins = defaultTTLMins;
		if (defaultTTLMins == 0) {
			LOG.warn("Cached data will NOT be expired!");
		}
	}

	@ManagedAttribute
	public long getTotalCacheRequests() {
		return totalCnt.longValue();
	}

	private static final BigDecimal HUNDRED = new BigDecimal(100);

	@ManagedAttribute
	public BigDecimal getCacheHitsPct() {
		BigDecimal total = new BigDecimal(totalCnt.longValue());
		// With no requests, returns the zero BigDecimal instead of dividing by zero.
		return total.longValue() == 0 ? total : (new BigDecimal(hitsCnt.longValue()).divide(total, 3, RoundingMode.UP)).multiply(HUNDRED);
	}

	@ManagedAttribute
	public BigDecimal getCacheMissesPct() {
		BigDecimal total = new BigDecimal(totalCnt.longValue());
		return total.longValue() == 0 ? total : (new BigDecimal(missesCnt.longValue()).divide(total, 3, RoundingMode.UP)).multiply(HUNDRED);
	}

	@ManagedAttribute
	public long getAverageCachingOverheadMillis() {
		// Integer division: 2,500 ms over 1,000 keys reports 2.
		long total = totalCnt.longValue();
		return total == 0 ? 0 : totalDurationMillis.longValue() / total;
	}

	@ManagedAttribute
	public long getErrorsCnt() {
		return errorsCnt.longValue();
	}

	@ManagedAttribute
	public String getLastErrorDetails() {
		if (lastError == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		lastError.printStackTrace(pw);
		IOUtils.closeQuietly(pw);
		return sw.toString();
	}

	@ManagedAttribute
	public String getLastErrorTimestamp() {
		return lastErrorTimestamp;
	}

	@ManagedOperation
	public void resetErrorData() {
		LOG.debug("Reset error data");
		errorsCnt.set(0);
		lastError = null;
		lastErrorTimestamp = null;
	}

	@ManagedOperation
	public final String info() {
		Jedis jedis = jedisPool.getResource();
		try {
			String info = jedis.info();
			jedisPool.returnResource(jedis);

			return info;
		} catch (Exception e) {
			jedisPool.returnBrokenResource(jedis);
			throw new UnexpectedServiceException("Failed to connect to redis instance", e);
		}
	}

	@Override
	@ManagedAttribute
	public boolean isPassThrough() {
		return passThrough;
	}

	@ManagedAttribute
	public void setPassThrough(boolean passThrough) {
		// Switching passthrough on is always allowed; switching it off needs a real pool.
		Assert.isTrue(passThrough || connected, "has to have a valid connection to a redis server in order to stop PASSTHROUGH mode");
		// Leaving passthrough resets the error count; otherwise the next single error would exceed
		// the limit again and switch straight back.
		if (this.passThrough && !passThrough) {
			resetErrorData();
		}
		this.passThrough = passThrough;
		LOG.info(passThrough ? "Cache set to PASSTHROUGH mode (inactive)" : "Cache set to NORMAL mode (active)");
	}

	@ManagedAttribute
	public boolean isConnected() {
		return connected;
	}

	@ManagedAttribute
	public String getRedisHost() {
		return redisHost;
	}

	@ManagedAttribute
	public int getRedisPort() {
		return redisPort;
	}

	@Override
	public ObjectName getObjectName() throws MalformedObjectNameException {
		// Adding service and application makes each instance register under its own MBean name, so
		// several caches can coexist in one JVM.
		return ObjectName.getInstance(String.format("mgh.mt-common:name=GroupingRedisCache,service=%s,application=%s", cacheName, applicationName));
	}

	/**
	 * Sends reads either directly or onto a pipeline, depending on the single flag fixed at
	 * construction.
	 */
	private static class PipelineAware {

		private static final Field CLIENT;

		static {
			try {
				// Pipeline keeps its Client private; the field is looked up once, and a failure
				// here makes the class unusable through ExceptionInInitializerError.
				CLIENT = Pipeline.class.getDeclaredField("client");
				CLIENT.setAccessible(true);
			} catch (Throwable e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		private final Jedis jedis;
		private final Pipeline pipeline;

		PipelineAware(Jedis jedis, boolean single) {
			this.jedis = jedis;
			pipeline = single ? null : jedis.pipelined();
		}

		byte[] get(byte[] key) {
			if (pipeline != null) {
				pipeline.get(key);
				return null;
			} else {
				return jedis.get(key);
			}
		}

		byte[] hGet(byte[] key, byte[] field) {
			if (pipeline != null) {
				pipeline.hget(key, field);
				return null;
			} else {
				return jedis.hget(key, field);
			}
		}

		/**
		 * Returns every queued reply, in send order, through Client.getAll; returns null in single
		 * mode, where bulkGet builds its results itself.
		 */
		List<Object> closePipeline() {
			if (pipeline != null) {
				try {
					return ((Client) CLIENT.get(pipeline)).getAll();
				} catch (IllegalAccessException e) {
					throw new JedisException(String.format("Failed to access private %s client field of %s", Client.class, Pipeline.class), e);
				}
			}
			return null;
		}
	}

	/**
	 * Sends writes either directly or inside one MULTI transaction, depending on the single flag;
	 * nothing queued takes effect until exec().
	 */
	private static class MultiAware {

		private final Jedis jedis;
		private final Transaction transaction;

		MultiAware(Jedis jedis, boolean single) {
			this.jedis = jedis;
			transaction = single ? null : jedis.multi();
		}

		void set(byte[] key, byte[] value) {
			if (transaction != null) {
				transaction.set(key, value);
			} else {
				jedis.set(key, value);
			}
		}

		void hset(byte[] key, byte[] field, byte[] value) {
			if (transaction != null) {
				transaction.hset(key, field, value);
			} else {
				jedis.hset(key, field, value);
			}
		}

		void expire(byte[] key, int ttl) {
			if (transaction != null) {
				transaction.expire(key, ttl);
			} else {
				jedis.expire(key, ttl);
			}
		}

		void del(byte[] key) {
			if (transaction != null) {
				transaction.del(key);
			} else {
				jedis.del(key);
			}
		}

		void hdel(byte[] key, byte[]... fields) {
			if (transaction != null) {
				// Inside a transaction each field is queued as its own HDEL; directly, one HDEL
				// carries all fields.
				for (byte[] field : fields) {
					transaction.hdel(key, field);
				}
			} else {
				jedis.hdel(key, fields);
			}
		}

		void exec() {
			// No-op in direct mode, since those commands have already run.
			if (transaction != null) {
				transaction.exec();
			}
		}

		Set<String> hkeys(String key) {
			// Inside MULTI, Redis queues commands and replies only at EXEC, so the field names
			// needed to choose deletions wouldn't be available.
			if (transaction != null) {
				throw new IllegalStateException("Can't use transactional hkeys");
			}
			return jedis.hkeys(key);
		}
	}

	/**
	 * Returns a user TTL override if one is available for the supplied key and key prefix. Expected key is the non-split version of the key.
	 */
	public Integer getTTLOverride(String key) {
		if (ttlOverrides.isEmpty() || StringUtils.isEmpty(key)) {
			return null;
		}

		// Returns the first matching prefix in map iteration order, which is unspecified, so
		// overlapping prefixes like "user" and "user~1" may either win. Matching uses the raw key,
		// so "15ℵuser~1" doesn't match prefix "user".
		for (Map.Entry<String, Integer> entry : ttlOverrides.entrySet()) {
			if (key.startsWith(entry.getKey())) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Key %s has override TTL (%s) provided by prefix %s", key, entry.getValue(), entry.getKey()));
				}
				return entry.getValue();
			}
		}

		return null;

	}

	@ManagedAttribute
	public Map<String, Integer> getTtlOverrides() {
		// A read-only live view: later additions and removals show through it.
		return Collections.unmodifiableMap(ttlOverrides);
	}

	@ManagedOperation
	public Integer addTTLOverride(String keyPrefix, Integer ttlMins) {
		Assert.hasText(keyPrefix, "Invalid key prefix");
		// Zero is rejected because it would be indistinguishable from no override; a negative
		// value is accepted and stores matching entries without expiry.
		Assert.isTrue(ttlMins != null && ttlMins != 0, "Invalid TTL value");

		Integer old = ttlOverrides.put(keyPrefix, ttlMins);
		LOG.info(String.format("%s TTL override (%s) for key prefix %s", old == null ? "Added new" : "Replaced existing", ttlMins, keyPrefix));
		return old;
	}

	@ManagedOperation
	public Integer removeTTLOverride(String keyPrefix) {
		// Needs the exact prefix used when adding; returns null if none was set.
		Integer old = ttlOverrides.remove(keyPrefix);
		if (old != null) {
			LOG.info(String.format("Removed TTL override (%s) for key prefix %s", old, keyPrefix));
		}
		return old;
	}

	@ManagedAttribute
	public int getNumActiveJedisClientConnections() {
		return internalPool == null ? -1 : internalPool.getNumActive();
	}

	@ManagedAttribute
	public int getNumIdleJedisClientConnections() {
		return internalPool == null ? -1 : internalPool.getNumIdle();
	}

	@ManagedOperation
	public void resetStats() {
		// Leaves the error count and last error alone; resetErrorData clears those.
		totalCnt.set(0);
		totalDurationMillis.set(0);
		hitsCnt.set(0);
		missesCnt.set(0);
	}
}
