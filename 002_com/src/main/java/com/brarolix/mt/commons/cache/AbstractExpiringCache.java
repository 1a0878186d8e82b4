package com.brarolix.mt.commons.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.util.Assert;

/**
 * WRAP is the form the subclass stores an entry in; reads take the read lock, writes the write
 * lock.
 */
public abstract class AbstractExpiringCache<K, V, WRAP> implements ExpiringCache<K, V>, InitializingBean {

	private Log LOG = LogFactory.getLog(this.getClass());

	/**
	 * Long.MAX_VALUE means entries never expire.
	 */
	private volatile long timeout = Long.MAX_VALUE;

	protected Map<K, WRAP> objectTable = new HashMap<K, WRAP>();

	private ReadWriteLock rwl = new ReentrantReadWriteLock();

	public AbstractExpiringCache() {
	}

	/**
	 * Constructor with non-default timeout
	 */
	public AbstractExpiringCache(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Clear the cache
	 */
	@ManagedOperation
	public void clear() {
		LOG.info("Clearing the cache...");
		rwl.writeLock().lock();
		objectTable.clear();
		rwl.writeLock().unlock();
	}

	@Override
	public V store(K key, V obj) {
		return store(key, obj, timeout);
	}

	/**
	 * @return always null
	 */
	public V store(K key, V obj, long timeoutMills) {
		Assert.notNull(obj);
		// A zero timeout stores nothing.
		if (timeoutMills == 0) {
			LOG.debug("Timeout is set to zero, not attempting to cache");
			return null;
		}
		if (timeoutMills < 0) {
			// a negative timeout means the entry never expires
			timeoutMills = TIMEOUT_REALLY_LONG;
		}
		rwl.writeLock().lock();
		objectTable.put(key, wrapCacheEntry(new CacheEntry<V>(obj, timeoutMills)));
		rwl.writeLock().unlock();
		return null;
	}

	/**
	 * Find object with the specified key lookup in the cache
	 * 
	 * @param key
	 *            a key to lookup
	 * @return a cached object or null
	 */
	public V lookup(K key) {

		CacheEntry<V> entry = null;

		// The lock is held only for the map read; unwrapping and the expiry check run outside it.
		rwl.readLock().lock();
		WRAP w = objectTable.get(key);
		rwl.readLock().unlock();

		if (w != null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Found entry for key " + key);
			}

			entry = unwrapCacheEntry(key, w);

			// Expiry is lazy: an expired or reclaimed entry stays in the map until looked up,
			// removed or cleared.
			if (entry == null || entry.lifetime < System.currentTimeMillis()) {
				if (entry != null && LOG.isDebugEnabled()) {
					LOG.debug("Entry with key " + key + " timed out");
				}
				// Only the entry found above goes; a value stored since then stays.
				rwl.writeLock().lock();
				objectTable.remove(key, w);
				rwl.writeLock().unlock();
				entry = null;
			}

		}

		return entry != null ? entry.object : null;
	}

	/**
	 * Removes the entry with the given key; a null key is ignored
	 * 
	 * @param key
	 *            a key of the entry to remove
	 */
	@Override
	public void remove(K key) {
		if (key != null) {
			rwl.writeLock().lock();
			objectTable.remove(key);
			rwl.writeLock().unlock();
		}
	}

	@Override
	@ManagedAttribute
	public int getSize() {
		rwl.readLock().lock();
		int size = objectTable.size();
		rwl.readLock().unlock();
		return size;
	}

	/**
	 * Get timeout in millisecs
	 * 
	 * @return cache timeout
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Sets the time after which the object is considered stale
	 * 
	 * @param timeout
	 *            in milliseconds
	 */
	public void setTimeout(long timeout) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Setting timeout to " + timeout + " ms");
		}
		this.timeout = timeout;
	}

	@ManagedAttribute
	public void setTimeoutSeconds(long timeoutSec) {
		setTimeout(convertSecsToMillis(timeoutSec));
	}

	@ManagedAttribute
	public long getTimeoutSeconds() {
		// Mirrors convertSecsToMillis: "never expires" is reported as -1; 90000 ms is reported as
		// 90.
		return timeout == TIMEOUT_REALLY_LONG ? -1 : timeout / 1000;
	}

	public String toString() {
		return "Count of cached objects: " + getSize();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		LOG.info("Cache timeout is set to " + timeout / 1000 + " sec.");
	}

	/**
	 * Override in order to wrap entry stored in a cache (e.g. create soft
	 * reference)
	 */
	protected abstract WRAP wrapCacheEntry(CacheEntry<V> entry);

	/**
	 * Override in case value in a cache is wrapped (e.g. soft reference)
	 */
	protected abstract CacheEntry<V> unwrapCacheEntry(K key, WRAP ref);

	/**
	 * Converts seconds to milliseconds; a negative value means no expiry.
	 */
	public static long convertSecsToMillis(long timeoutSec) {
		// E.g. 300 gives 300000; any negative value gives TIMEOUT_REALLY_LONG.
		return timeoutSec < 0 ? TIMEOUT_REALLY_LONG : timeoutSec * 1000;
	}
}
