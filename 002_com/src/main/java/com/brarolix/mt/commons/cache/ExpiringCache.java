/*
 * Holds shared timeout constants in milliseconds and the entry type that pairs a value with its
 * absolute expiry time.
 */
package com.brarolix.mt.commons.cache;

public interface ExpiringCache<K, V> extends Cache<K, V> {
	public static final long TIMEOUT_05_MINUTES = 5 * 60 * 1000;
	public static final long TIMEOUT_15_MINUTES = 15 * 60 * 1000;
	public static final long TIMEOUT_30_MINUTES = 30 * 60 * 1000;
	public static final long TIMEOUT_60_MINUTES = 60 * 60 * 1000;
	public static final long TIMEOUT_REALLY_LONG = Long.MAX_VALUE;

	public static class CacheEntry<V> {
		long lifetime;
		V object;

		public CacheEntry(V object, long timeoutMills) {
			this.object = object;
			lifetime = System.currentTimeMillis() + timeoutMills;
			// If now plus the timeout passes Long.MAX_VALUE, the sum wraps negative, so such an
			// entry is set to never expire.
			if (lifetime <= 0) {
				lifetime = TIMEOUT_REALLY_LONG;
			}
		}
	}
}
