package com.brarolix.mt.commons.util;

import com.brarolix.mt.commons.vo.BaseVOWithID;
import com.brarolix.mt.commons.vo.HasID;

import gnu.trove.TLongCollection;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * A help class that provides useful support for working with BaseVO beans.
 * 
 */
public class BaseVOUtils {

	public static long[] getIDs(BaseVOWithID[] vos) {
		return BaseVOWithID.getIDs(vos);
	}

	public static long[] getIDs(Collection<? extends HasID> vos) {
		return BaseVOWithID.getIDs(vos);
	}
	
	public static <T extends Collection<Long>> T collectIds( HasID[] vos, T idCollection ) {
		if ( !ArrayUtils.isEmpty(vos) ) {
			for ( HasID vo : vos ) {
				idCollection.add( vo.getId() );
			}
		}
		return idCollection;
	}
	
	public static <T extends Collection<Long>> T collectIds( Collection<? extends HasID> vos, T idCollection ) {
		if ( !CollectionUtils.isEmpty(vos) ) {
			for ( HasID vo : vos ) {
				idCollection.add( vo.getId() );
			}
		}
		return idCollection;
	}
	
	public static <T extends TLongCollection> T collectIds( HasID[] vos, T idCollection ) {
		if ( !ArrayUtils.isEmpty(vos) ) {
			for ( HasID vo : vos ) {
				idCollection.add( vo.getId() );
			}
		}
		return idCollection;
	}
	
	public static <T extends TLongCollection> T collectIds( Collection<? extends HasID> vos, T idCollection ) {
		if ( !CollectionUtils.isEmpty(vos) ) {
			for ( HasID vo : vos ) {
				idCollection.add( vo.getId() );
			}
		}
		return idCollection;
	}
	
	public static TLongList collectIdsIntoList( HasID[] vos ) {
		if ( vos == null ) return null;
		if ( vos.length == 0 ) return Trove4JCollections.EMPTY_LIST;
		return collectIds( vos, new TLongArrayList(vos.length) );
	}
	
	public static TLongList collectIdsIntoList( Collection<? extends HasID> vos ) {
		if ( vos == null ) return null;
		if ( vos.isEmpty() ) return Trove4JCollections.EMPTY_LIST;
		return collectIds( vos, new TLongArrayList(vos.size()) );
	}
	
	public static TLongSet collectIdsIntoSet( HasID[] vos ) {
		if ( vos == null ) return null;
		if ( vos.length == 0 ) return Trove4JCollections.EMPTY_SET;
		return collectIds( vos, new TLongHashSet(vos.length) );
	}
	
	public static TLongSet collectIdsIntoSet( Collection<? extends HasID> vos ) {
		if ( vos == null ) return null;
		if ( vos.isEmpty() ) return Trove4JCollections.EMPTY_SET;
		return collectIds( vos, new TLongHashSet(vos.size()) );
	}
	
	/**
	 * Get the index of the BaseVOWithID in the collection with a specific id.
	 * 
	 * @param vos the collection
	 * @param id the id to look for
	 * @return the index of the VO or null if not found
	 */
	public static Integer getVoIndex(List<? extends BaseVOWithID> vos, long id) {
		if (!CollectionUtils.isEmpty(vos)) {
			int index = 0;
			for (BaseVOWithID vo : vos) {
				if (vo.getId() == id) {
					return index;
				}
				index++;
			}
		}
		return null;
	}

	/**
	 * Get the index of the BaseVOWithID in the array with a specific id.
	 * 
	 * @param vos the array of vo's
	 * @param id the id to look for
	 * @return the index of the VO or null if not found
	 */
	public static Integer getVoIndex(BaseVOWithID[] vos, long id) {
		if (!ArrayUtils.isEmpty(vos)) {
			int index = 0;
			for (BaseVOWithID vo : vos) {
				if (vo.getId() == id) {
					return index;
				}
				index++;
			}
		}
		return null;
	}

	/**
	 * Get a specified VO from a collection by an id.
	 *
	 * @param <T>	the type of the collection
	 * @param vos	the collection
	 * @param id	the id to look for
	 * @return	the VO or null if not found
	 */
	public static <T extends BaseVOWithID> T getVo(Collection<T> vos, long id) {
		if (!CollectionUtils.isEmpty(vos)) {
			for (T vo : vos) {
				if (vo.getId() == id) {
					return vo;
				}
			}
		}
		return null;
	}

	/**
	 * Get a specified VO from an array by an id.
	 *
	 * @param <T>	the type of the array
	 * @param vos	the array
	 * @param id	the id to look for
	 * @return	the VO or null if not found
	 */
	public static <T extends BaseVOWithID> T getVo(T[] vos, long id) {
		if (!ArrayUtils.isEmpty(vos)) {
			for (T vo : vos) {
				if (vo.getId() == id) {
					return vo;
				}
			}
		}
		return null;
	}

	/**
	 * Remove a vo from a collection using the vo's id.
	 *
	 * @param vos	the collection to remove from
	 * @param id	the id of the vo to remove
	 * @return	true if the vo was removed
	 */
	public static boolean removeVo(Collection<? extends BaseVOWithID> vos, long id) {
		Iterator<? extends BaseVOWithID> iterator = vos.iterator();
		while (iterator.hasNext()) {
			BaseVOWithID vo = iterator.next();
			if (vo.getId() == id) {
				iterator.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * Get a hash map from a collection of VO's that is keyed by the id of the vo. Also see {@link #getEfficientVoMap(Collection)}
	 * if you want the same thing with a low memory footprint
	 *
	 * @param <T>	the type of the collection
	 * @param vos	the VO's
	 * @return	a map of VO's keyed by their id and valued by the original VO's
	 */
	public static <T extends BaseVOWithID> Map<Long, T> getVoMap(Collection<T> vos) {
		if (vos == null) return null;
		if ( vos.isEmpty() ) return Collections.emptyMap();
		Map<Long, T> voLookup = new HashMap<Long, T>(vos.size(), 1f);
		for (T vo : vos) {
			voLookup.put(vo.getId(), vo);
		}
		return voLookup;
	}

	/**
	 * Get a hash map from an array of VO's that is keyed by the id of the VO. Also see {@link #getEfficientVoMap(Object[])}
	 * if you want the same thing with a low memory footprint
	 *
	 * @param <T>	the type of the array
	 * @param vos	the array of VO's
	 * @return	a map of VO's keyed by their id and valued by the original VO's
	 */
	public static <T extends BaseVOWithID> Map<Long, T> getVoMap(T[] vos) {
		Map<Long, T> voLookup = new HashMap<Long, T>();
		for (T vo : vos) {
			voLookup.put(vo.getId(), vo);
		}
		return voLookup;
	}

    /**
     * @return
     *      an efficient map of VO's based on their ID. The usage API is identical to the traditional the {@link #getVoMap(Collection)}
     *      method, with a lower memory footprint.
     */
    public static<T extends BaseVOWithID> TLongObjectMap<T> getEfficientVoMap(Collection<T> vos) {
        if ( vos == null )           return null;
        if ( vos.isEmpty() )         return Trove4JCollections.EMPTY_MAP;
        TLongObjectMap<T> voLookup = new TLongObjectHashMap<T>(vos.size(),1f);
        for ( T vo : vos ) {
            voLookup.put(vo.getId(),vo);
        }
        return voLookup;
    }

    /**
     * @return
     *      an efficient map of VO's based on their ID. The usage API is identical to the traditional the {@link #getVoMap(Object[])}
     *      method, with a lower memory footprint.
     */
    public static<T extends BaseVOWithID> TLongObjectMap<T> getEfficientVoMap(T[] vos) {
        if ( vos == null )           return null;
        if ( vos.length == 0 )         return Trove4JCollections.EMPTY_MAP;
        TLongObjectMap<T> voLookup = new TLongObjectHashMap<T>(vos.length,1f);
        for ( T vo : vos ) {
            voLookup.put(vo.getId(),vo);
        }
        return voLookup;
    }
	
	private BaseVOUtils() {
		super();
	}

}
