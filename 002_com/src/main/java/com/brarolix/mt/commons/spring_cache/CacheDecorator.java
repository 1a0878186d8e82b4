/*
 * Wraps any Spring Cache and adds the FlexibleCache bulk operations. Single-key calls go straight
 * to the wrapped cache. Bulk calls use the wrapped cache's own bulk support when it has it and
 * otherwise fall back to one call per key. Null or empty input to any bulk method returns at once
 * without touching the cache.
 */
package com.brarolix.mt.commons.spring_cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.cache.Cache;
import org.springframework.util.Assert;

public class CacheDecorator<K> implements FlexibleCache<K> {
    protected final Cache cache;
    /**
     * Non-null only when the wrapped cache is itself a FlexibleCache; every FlexibleCache-specific
     * call checks it first, so a plain Cache is never pass-through and never bulk-capable.
     */
    protected final FlexibleCache flexiCache;

    public CacheDecorator(final Cache cache) {
        Assert.notNull(cache);
        this.cache = cache;
        flexiCache = cache instanceof FlexibleCache ? (FlexibleCache) cache : null;
    }

    @Override
    public String getName() {
        return cache.getName();
    }

    @Override
    public Object getNativeCache() {
        return cache.getNativeCache();
    }

    @Override
    public ValueWrapper get(final Object key) {
        return cache.get(key);
    }

    @Override
    public void put(final Object key, final Object value) {
        cache.put(key, value);
    }

    @Override
    public void evict(final Object key) {
        cache.evict(key);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public boolean isPassThrough() {
        return flexiCache != null && flexiCache.isPassThrough();
    }

    @Override
    public boolean supportsBulkOperations() {
        return flexiCache != null && flexiCache.supportsBulkOperations();
    }

    @Override
    public void bulkEvict(final Collection<K> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        if (flexiCache != null && flexiCache.supportsBulkOperations()) {
            flexiCache.bulkEvict(keys);
        } else {
            for (final Object key : keys) {
                cache.evict(key);
            }
        }
    }

    @Override
    public Map<K, ValueWrapper> bulkGet(final Collection<K> keys) {
        if (keys == null || keys.isEmpty()) {
            return Collections.emptyMap();
        }
        if (flexiCache != null && flexiCache.supportsBulkOperations()) {
            return flexiCache.bulkGet(keys);
        }
        // Sized with load factor 1 so the table never rehashes while filling; the map holds every
        // requested key, with a null wrapper for each miss, and duplicate keys collapse into one
        // entry.
        final Map<K, ValueWrapper> map = new HashMap<K, ValueWrapper>(keys.size(), 1);
        for (final K key : keys) {
            map.put(key, cache.get(key));
        }
        return map;
    }

    @Override
    public void bulkPut(final Map<K, ?> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        if (flexiCache != null && flexiCache.supportsBulkOperations()) {
            flexiCache.bulkPut(data);
        } else {
            for (final Map.Entry<?, ?> entry : data.entrySet()) {
                cache.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public Set<K> findKeys(final String pattern) {
        // A null, empty or whitespace-only pattern finds nothing; otherwise only a bulk-capable
        // wrapped cache can search, and any other cache throws UnsupportedOperationException.
        if (StringUtils.isBlank(pattern)) {
            return Collections.emptySet();
        }
        if (flexiCache != null && flexiCache.supportsBulkOperations()) {
            return flexiCache.findKeys(pattern);
        }
        throw new UnsupportedOperationException("Not supported by the underlying cache");
    }


}
