package com.brarolix.mt.commons.search;

import com.brarolix.mt.commons.vo.BaseVO;

import java.util.Map;

/**
 * Wrapper object for maps
 * 
 * @param <K> the key
 * @param <V> the value
 */
public class MapVO<K, V> extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the given map itself, not a copy; null is accepted.
     */
    public final Map<K,V> map;

    public MapVO(Map<K, V> map) {
        this.map = map;
    }

}
