package com.brarolix.mt.commons.cache;

/**
 * Caching method results, based on parameters.
 */
public interface Cache<K, V> {
	/**
	 * Lookup object in the cache.
	 * 
	 * @param key
	 *            an object key
	 * @return cached object
	 */
	V lookup(K key);

	/**
	 * Stores values in a cache.
	 * 
	 * @param key
	 *            an object key
	 * @param obj
	 *            an object to cache
	 * @return the object previously stored in cache with specified key or null
	 */
	V store(K key, V obj);

	/**
	 * Stores value in a cache with non-default timeout.
	 * 
	 * @param key
	 *            an object key
	 * @param obj
	 *            an object to cache
	 * @param timeout
	 *            the time after which object is considered stale
	 * @return the object previously stored in cache with specified key or null
	 */
	V store(K key, V obj, long timeout);

	/**
	 * Removes the objects from the cache before it's cache timeout has expired
	 * 
	 * @param key
	 *            key to remove
	 */
	void remove(K key);

	/**
	 * Cache will timeout after <code>timeout</code>
	 * 
	 * @return timeout in seconds
	 */
	long getTimeoutSeconds();

	/**
	 * @param timeoutSec
	 *            timeout in seconds
	 */
	void setTimeoutSeconds(long timeoutSec);

	/**
	 * Clear the cache.
	 */
	void clear();

	/**
	 * @return size of cached objects
	 */
	public int getSize();
}
