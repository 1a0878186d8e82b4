/*
 * Reads and writes values cached per long id in one FlexibleCache, building every key with a
 * KeyGenerator from a target object, a Method and an argument array whose first slot holds the id.
 * Fetching turns ids into keys, reads them in one bulkGet and maps hits back to ids, dropping
 * values of the wrong class. Storing turns an id-to-value map into a key-to-value map for one
 * bulkPut, and eviction works by id, by full argument array or by key pattern. Each operation
 * checks isPassThrough before using the cache, and that check is also true while no cache is set.
 */
package com.brarolix.mt.commons.spring_cache;

import com.brarolix.mt.commons.lang.ArrayUtils;
import com.brarolix.mt.commons.util.BaseVOUtils;
import com.brarolix.mt.commons.util.ClassUtils;
import com.brarolix.mt.commons.util.Trove4JCollections;
import com.brarolix.mt.commons.vo.BaseVOWithID;

import gnu.trove.TLongCollection;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.DefaultKeyGenerator;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.util.Assert;

public class CachingSupport {
    public static final String ROOT = "/";
    public static final String CMR = ROOT + "cmr" + ROOT;
    public static final String SEG = ROOT + "seg" + ROOT;

    private static final Log LOG = LogFactory.getLog(CachingSupport.class);

    //================================================ Properties ========================================================

    protected FlexibleCache cache;

    /**
     * Zero caches leave cache null, which makes isPassThrough true and turns every operation into
     * a no-op; exactly one cache must be a FlexibleCache with bulk support; two or more fail bean
     * creation.
     */
    @Required
    public void setCacheManager(final CacheManager cacheManager) {
        Assert.notNull(cacheManager);
        switch (cacheManager.getCacheNames().size()) {
            case 0 : {
                LOG.info("No Spring Caches found");
                // do nothing
            } break;

            case 1 : {
                final String cacheName = cacheManager.getCacheNames().iterator().next();
                LOG.info(String.format("A single instance of Spring Cache named '%s' has been found", cacheName));
                final Cache c = cacheManager.getCache(cacheName);
                Assert.isInstanceOf(FlexibleCache.class, c,
                        String.format("Only %s instances are currently supported", FlexibleCache.class.getName()));
                cache = (FlexibleCache) c;
                Assert.isTrue(cache.supportsBulkOperations(),
                        "Only cache implementations which support bulk operations are currently supported");
            } break;

            default : throw new BeanCreationException(String.format(
                    "Multiple instances of Spring Cache found: %s", cacheManager.getCacheNames()));
        }
    }

    /**
     * Store, fetch and evict all build keys with this one generator, so replacing it makes entries
     * stored under the old one unreachable by id.
     */
    protected KeyGenerator keyGenerator = new DefaultKeyGenerator();
    public void setKeyGenerator(final KeyGenerator keyGenerator) {
        Assert.notNull(keyGenerator);
        this.keyGenerator = keyGenerator;
    }

    //================================================ Caching Routines ==================================================

    public static boolean isPassThrough(final Cache c) {
        // A cache that is not a FlexibleCache is never treated as pass-through.
        return (c instanceof FlexibleCache) && ((FlexibleCache) c).isPassThrough();
    }

    public boolean isPassThrough() {
        // Without a cache (the manager had none) every call passes through.
        return cache == null || cache.isPassThrough();
    }

    public static Object[] prepareArgs(final Method method, final Object[] extraArgs) {
        // the first slot is reserved for the id
        final Object[] args = ArrayUtils.combine(null, extraArgs);
        // A mismatch is logged and reported as null, and every caller then returns without
        // touching the cache; with the id slot counted, a three-parameter method needs exactly two
        // extra arguments.
        final int expectArgsCnt = method.getParameterTypes().length;
        if (args.length != expectArgsCnt) {
            LOG.error(String.format(
                    "Method %s requires %s additional arguments but have %s instead",
                    ClassUtils.methodToString(method),
                    expectArgsCnt,
                    args.length
            ));
            return null;
        }
        return args;
    }

    public <T> T fetchData(final long id, final Class<T> cl, final Method method, final Object target, final Object... extraArgs) {
        final TLongObjectMap<T> map = fetchDataMap(Trove4JCollections.singleton(id), cl, method, target, extraArgs);
        // A missing id gives null either way: an empty map short-circuits, and map.get returns
        // null for an absent key.
        return map.isEmpty() ? null : map.get(id);
    }

    public <T> Set<T> fetchData(final long[] ids, final Class<T> cl, final Method method, final Object target, final Object... extraArgs) {
        if ((ids == null) || (ids.length == 0) || isPassThrough()) {
            return Collections.emptySet();
        }
        return fetchData(new TLongArrayList(ids), cl, method, target, extraArgs);
    }

    public <T> Set<T> fetchData(final TLongCollection ids, final Class<T> cl, final Method method, final Object target, final Object... extraArgs) {
        final TLongObjectMap<T> map = fetchDataMap(ids, cl, method, target, extraArgs);
        // Values are gathered into a HashSet, so equal objects cached under different ids
        // collapse: ids 1 and 2 holding equal values give a one-element set.
        return map.isEmpty() ? (Set<T>) Collections.emptySet() : new HashSet(map.valueCollection());
    }

    public <T> TLongObjectMap<T> fetchDataMap(
            final TLongCollection ids,
            final Class<T> cl,
            final Method method,
            final Object target,
            final Object... extraArgs
    ) {
        Assert.notNull(cl);

        if ((ids == null) || ids.isEmpty() || isPassThrough()) {
            return Trove4JCollections.EMPTY_MAP;
        }
        final TLongObjectMap<T> vos = new TLongObjectHashMap<>(ids.size(), 1f);
        final Object[] args = prepareArgs(method, extraArgs);
        if (args == null) {
            return Trove4JCollections.EMPTY_MAP;
        }
        // Maps each generated key back to its id so cache hits can be reported by id; if two ids
        // yield the same key, the later id wins.
        final TObjectLongMap<Object> keyMap = new TObjectLongHashMap<>(ids.size(), 1f);
        ids.forEach(new TLongProcedure() {
            @Override
            public boolean execute(long value) {
                // Negative ids are skipped and never looked up. The single args array is rewritten
                // for every id, so the key generator must not keep a reference to it.
                if (value > -1) {
                    args[0] = value;
                    keyMap.put(keyGenerator.generate(target, method, args), value);
                }
                return true;
            }
        });

        // One bulk read for all keys; a null wrapper is a miss and leaves that id out of the
        // result.
        final Map<Object, Cache.ValueWrapper> valueMap = cache.bulkGet(keyMap.keySet());
        for (Map.Entry<Object, Cache.ValueWrapper> entry : valueMap.entrySet()) {
            final Cache.ValueWrapper w = entry.getValue();
            if (w != null) {
                final Object vo = w.get();
                // A cached null also fails isInstance, so it is logged as a discrepancy and
                // skipped like a value of the wrong class.
                if (!cl.isInstance(vo)) {
                    LOG.error(String.format(
                            "Cache data discrepancy: expected an instance of %s but have %s",
                            cl.getName(),
                            (vo == null ? null : vo.getClass().getName())
                    ));
                    continue;
                }
                vos.put(keyMap.get(entry.getKey()), (T) w.get());
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Fetched %s objects from the cache", vos.size()));
        }

        return vos;
    }

    public void storeVOs(final Collection<? extends BaseVOWithID> vos, final Method method, final Object target, final Object... extraArgs) {
        // The VOs are turned into an id-keyed map and stored through the map overload below.
        storeData(BaseVOUtils.getEfficientVoMap(vos), method, target, extraArgs);
    }

    public void storeData(final Object data, final long id, final Method method, final Object target, final Object... extraArgs) {
        storeData(Trove4JCollections.singletonMap(id, data), method, target, extraArgs);
    }

    public void storeData(final TLongObjectMap<?> dataMap, final Method method, final Object target, final Object... extraArgs) {
        if ((dataMap == null) || dataMap.isEmpty() || isPassThrough()) {
            return;
        }
        final Object[] args = prepareArgs(method, extraArgs);
        if (args == null) {
            return;
        }
        // Key-to-value map for one bulkPut; ids that produce the same key keep the later value.
        final Map convertedDataMap = new HashMap(dataMap.size(), 1f);
        dataMap.forEachEntry(new TLongObjectProcedure() {
            @Override
            public boolean execute(long id, Object value) {
                // Negative ids are dropped, and args[0] is overwritten per entry exactly as in
                // fetchDataMap, so the same id and extra arguments give the same key there.
                if (id > -1) {
                    args[0] = id;
                    convertedDataMap.put(keyGenerator.generate(target, method, args), value);
                }
                return true;
            }
        });

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Storing %s objects in the cache", convertedDataMap.size()));
        }

        cache.bulkPut(convertedDataMap);
    }

    public void evict(final Collection<Long> ids, final Method method, final Object target) {
        if ((ids == null) || ids.isEmpty() || isPassThrough()) {
            return;
        }
        // Each key is built from an array holding only the id, so it equals a key stored by
        // storeData only when that method took no extra arguments; null ids are skipped, negative
        // ones are not.
        final List keys = new ArrayList(ids.size());
        for (Long id : ids) {
            if (id == null) {
                continue;
            }
            keys.add(keyGenerator.generate(target, method, new Object[]{id}));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Evicting %s objects from the cache", keys.size()));
        }
        cache.bulkEvict(keys);
    }

    public void evict(final Method method, final Object target, final Object... args) {
        if (isPassThrough()) {
            return;
        }
        // args is used as the full argument array, so to hit an entry written by storeData it must
        // hold the id first, followed by the same extra arguments.
        cache.evict(keyGenerator.generate(target, method, args));
    }

    public int evict(final String pattern) {
        // Logged at error level on every call so pattern evictions stand out. Returns the number
        // of keys found for eviction, none in pass-through.
        if (isPassThrough()) {
            return 0;
        }
        LOG.error("Be aware: Pattern-based eviction, pattern=" + pattern);
        // The cast is unchecked and only the count and the keys themselves are used, so whatever
        // key type findKeys returns passes straight to bulkEvict.
        final Set<String> keys = (Set<String>) cache.findKeys(pattern);
        cache.bulkEvict(keys);
        return keys.size();
    }
}
