/*
 * Expiring cache that holds its entries through soft references, so the garbage collector may
 * reclaim them under memory pressure before they expire. The base class wraps an entry on store
 * and unwraps it on lookup, where a null result is treated like an expired entry.
 */
package com.brarolix.mt.commons.cache;

import java.lang.ref.SoftReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Provides limited in-memory caching using soft reference data structure
 */
@ManagedResource(objectName = "mgh.mt-common:name=SoftReferenceCache")
public class SoftReferenceObjectCache<K, V> extends AbstractExpiringCache<K, V, SoftReference<ExpiringCache.CacheEntry<V>>> {
	private final Log LOG = LogFactory.getLog(this.getClass());

	public SoftReferenceObjectCache() {
		super();
	}

	public SoftReferenceObjectCache(long timeout) {
		super(timeout);
	}

	@Override
	protected SoftReference<CacheEntry<V>> wrapCacheEntry(CacheEntry<V> entry) {
		return new SoftReference<CacheEntry<V>>(entry);
	}

	@Override
	protected CacheEntry<V> unwrapCacheEntry(K key, SoftReference<CacheEntry<V>> ref) {
		CacheEntry<V> entry = ref.get();
		// A cleared reference yields null here, and lookup then removes that mapping for the key.
		if (entry == null) {
			// GC collected the entry
			LOG.info("Entry with key " + key + " was GCed");
		}
		return entry;
	}

}
