/*
 * Spring Cache with a pass-through flag, bulk get, put and evict, and key lookup by pattern;
 * IGNORE_KEY is what CustomKeyGenerator returns when no key applies.
 */
package com.brarolix.mt.commons.spring_cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.cache.Cache;

public interface FlexibleCache<K> extends Cache {

	String IGNORE_KEY = "%%IGNORE%%";

	boolean isPassThrough();

	boolean supportsBulkOperations();
	Map<K,ValueWrapper> bulkGet(Collection<K> keys);
	void bulkPut(Map<K,?> map);
	void bulkEvict(Collection<K> keys);

	Set<K> findKeys(String pattern);

}
