/*
 * Expiring cache that keeps each entry under a strong reference, so it stays until it expires or
 * is removed.
 */
package com.brarolix.mt.commons.cache;

import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "mgh.mt-common:name=SimpleCache")
public class SimpleCache<K, V> extends AbstractExpiringCache<K, V, ExpiringCache.CacheEntry<V>> {

	@Override
	protected CacheEntry<V> wrapCacheEntry(CacheEntry<V> entry) {
		return entry;
	}

	@Override
	protected CacheEntry<V> unwrapCacheEntry(K key, CacheEntry<V> w) {
		return w;
	}

}
