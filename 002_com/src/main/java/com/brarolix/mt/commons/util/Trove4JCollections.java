/*
 * Provides shared empty read-only Trove long collections, immutable one-element versions of
 * TLongSet and TLongObjectMap, and a check that a long collection is non-empty. singleton and
 * singletonMap return private classes whose mutating methods all throw
 * UnsupportedOperationException. The map singleton builds its key set lazily as a TLongSingleton,
 * so keys() and keys(array) go through that set's array methods, and values go through a cached
 * Collections.singleton. Every cached derived field is transient, so it is null after
 * deserialization and rebuilt on first use.
 */
package com.brarolix.mt.commons.util;

import gnu.trove.TCollections;
import gnu.trove.TLongCollection;
import gnu.trove.function.TObjectFunction;
import gnu.trove.impl.Constants;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TLongObjectProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.procedure.TObjectProcedure;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.springframework.util.Assert;

/**
 * Additional utility methods for {@link gnu.trove} collections.
 *
 */
public class Trove4JCollections {

	/**
	 * Each empty constant is one shared instance wrapped by TCollections, so callers can read it
	 * but not change it.
	 */
	public static final TLongList EMPTY_LIST = TCollections.unmodifiableList(new TLongArrayList(0));
	public static final TLongSet EMPTY_SET = TCollections.unmodifiableSet(new TLongHashSet(0));
	@SuppressWarnings("unchecked")
	public static final TLongObjectMap EMPTY_MAP = TCollections.unmodifiableMap(new TLongObjectHashMap(0,1f));

	public static TLongSet singleton(long l) {
		return new TLongSingleton(l);
	}

	public static <T> TLongObjectMap<T> singletonMap(long l, T o) {
		return new TLongObjectSingleton<T>(l,o);
	}

	/**
	 * Spring's Assert.isTrue throws IllegalArgumentException with this message when coll is null
	 * or has no elements.
	 */
	public static void assertNotEmpty(final TLongCollection coll) {
		Assert.isTrue(coll != null && !coll.isEmpty(), "Collection of longs is null or empty");
	}


	private static final class TLongSingleton implements TLongSet, Serializable {

		private static final long serialVersionUID = 1L;

		private final long value;
		/**
		 * arr and toStr are lazy caches that are filled on first use and are not serialized.
		 */
		private transient long[] arr;
		private transient String toStr;

		private TLongSingleton(long value) {
			this.value = value;
		}

		/**
		 * A singleton has no configured no-entry value, so it reports Trove's default.
		 */
		public long getNoEntryValue() {
			return Constants.DEFAULT_LONG_NO_ENTRY_VALUE;
		}

		public int size() {
			return 1;
		}

		public boolean isEmpty() {
			return false;
		}

		public boolean contains(long entry) {
			return value == entry;
		}

		/**
		 * Every call returns a new iterator over the one value.
		 */
		public TLongIterator iterator() {
			return new TLongIterator() {
				private boolean done;
				// The first call returns the value and sets done, and any later call throws.
				public long next() {
					if (done) {
						throw new NoSuchElementException("No more elements");
					}
					done = true;
					return value;
				}

				public boolean hasNext() {
					return !done;
				}

				public void remove() {
					throw new UnsupportedOperationException("Not supported");
				}
			};
		}

		/**
		 * Each caller gets its own copy of the cached array.
		 */
		public long[] toArray() {
			if (arr == null) {
				arr = new long[]{value};
			}
			// The clone keeps callers from writing into the cached array that later calls return.
			return arr.clone();
		}

		/**
		 * Writes only index 0; an empty dest is replaced by a new array of length 1.
		 */
		public long[] toArray(long[] dest) {
			if (dest.length == 0) {
				dest = new long[1];
			}
			// A longer dest keeps its other slots, so with value 3 the array {7, 8} becomes {3,
			// 8}.
			dest[0] = value;
			return dest;
		}

		public boolean add(long entry) {
			throw new UnsupportedOperationException("Not supported for a singleton");

		}

		public boolean remove(long entry) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		/**
		 * An empty collection gives true, and any element that is not a Long, null included, gives
		 * false. With value 5, the list [5L, 5L] passes but [5L, 6L] does not.
		 */
		public boolean containsAll(Collection<?> collection) {
			for (Object o : collection) {
				if (o instanceof Long) {
					if ((Long)o != value) {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		}

		public boolean containsAll(TLongCollection collection) {
			return collection.forEach(new TLongProcedure() {
				public boolean execute(long value) {
					// The qualified name is needed because the parameter value hides the field.
					// forEach stops at the first element that differs and then returns false.
					return value == TLongSingleton.this.value;
				}
			});
		}

		public boolean containsAll(long[] array) {
			for(int i = 0; i < array.length; i++) {
				if (array[i] != value) {
					return false;
				}
			}
			return true;
		}

		public boolean addAll(Collection<? extends Long> collection) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean addAll(TLongCollection collection) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean addAll(long[] array) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean retainAll(Collection<?> collection) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean retainAll(TLongCollection collection) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean retainAll(long[] array) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean removeAll(Collection<?> collection) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean removeAll(TLongCollection collection) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean removeAll(long[] array) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public void clear() {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean forEach(TLongProcedure procedure) {
			// The procedure runs once, and its answer is the result.
			return procedure.execute(value);
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof TLongCollection)) {
				return false;
			}
			TLongCollection that = (TLongCollection)obj;
			// Any TLongCollection that holds exactly this one long is equal, whether it is a set
			// or a list.
			return that.size() == 1 && that.contains(value);
		}

		public int hashCode() {
			// The cast keeps the low 32 bits, so 4294967301L and 5L both hash to 5.
			return (int)value;
		}

		public String toString() {
			if (toStr == null) {
				toStr = "[" + value + "]";
			}
			return toStr;
		}
	}

	private static final class TLongObjectSingleton<T> implements TLongObjectMap<T>, Serializable {

		private static final long serialVersionUID = 1L;

		private final long l;
		private final T o;
		/**
		 * keySet, valueSet and toStr are transient caches that are built on first access.
		 */
		private transient TLongSingleton keySet;
		private transient Set<T> valueSet;
		private transient String toStr;

		private TLongObjectSingleton(long l, T o) {
			this.l = l;
			this.o = o;
		}

		public long getNoEntryKey() {
			return Constants.DEFAULT_LONG_NO_ENTRY_VALUE;
		}

		public int size() {
			return 1;
		}

		public boolean isEmpty() {
			return false;
		}

		public boolean containsKey(long key) {
			return l == key;
		}

		/**
		 * ObjectUtils.equals treats two nulls as equal, so a map holding a null value contains
		 * null.
		 */
		public boolean containsValue(Object value) {
			return ObjectUtils.equals(o, value);
		}

		public T get(long key) {
			// A missing key and a stored null value both return null. Use containsKey to tell them
			// apart.
			return key == l ? o : null;
		}

		public T put(long key, T value) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public T putIfAbsent(long key, T value) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public T remove(long key) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public void putAll(Map<? extends Long, ? extends T> m) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public void putAll(TLongObjectMap<? extends T> map) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public void clear() {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public TLongSet keySet() {
			// The same key set instance is returned on every call until deserialization clears the
			// cache.
			if (keySet == null) {
				keySet = new TLongSingleton(l);
			}
			return keySet;
		}

		public long[] keys() {
			// This goes through TLongSingleton.toArray, so each call gets a fresh one-element
			// array.
			return keySet().toArray();
		}

		public long[] keys(long[] array) {
			return keySet().toArray(array);
		}

		public Collection<T> valueCollection() {
			if (valueSet == null) {
				// Collections.singleton is immutable, so the value view cannot be used to change
				// the map.
				valueSet = Collections.singleton(o);
			}
			return valueSet;
		}

		public Object[] values() {
			return valueCollection().toArray();
		}

		public T[] values(T[] array) {
			return valueCollection().toArray(array);
		}

		/**
		 * Every call returns a new iterator. advance() must be called once before key() or
		 * value(), and a second advance() throws.
		 */
		public TLongObjectIterator<T> iterator() {
			return new TLongObjectIterator<T>() {

				private boolean advanced;

				private void checkAdvanced() {
					if (!advanced) {
						throw new NoSuchElementException("Advance first");
					}
				}

				public long key() {
					checkAdvanced();
					return l;
				}

				public T value() {
					checkAdvanced();
					return o;
				}

				public T setValue(T val) {
					throw new UnsupportedOperationException("Not supported for a singleton.");
				}

				public void advance() {
					if (advanced) {
						throw new NoSuchElementException("No more elements");
					}
					// After this, key() and value() work and hasNext() turns false.
					advanced = true;
				}

				public boolean hasNext() {
					return !advanced;
				}

				public void remove() {
					throw new UnsupportedOperationException("Not supported for a singleton.");
				}
			};
		}

		public boolean forEachKey(TLongProcedure procedure) {
			return procedure.execute(l);
		}

		public boolean forEachValue(TObjectProcedure<? super T> procedure) {
			return procedure.execute(o);
		}

		public boolean forEachEntry(TLongObjectProcedure<? super T> procedure) {
			// The procedure gets the one key and value pair, and its answer becomes the result.
			return procedure.execute(l,o);
		}

		public void transformValues(TObjectFunction<T, T> function) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public boolean retainEntries(TLongObjectProcedure<? super T> procedure) {
			throw new UnsupportedOperationException("Not supported for a singleton.");
		}

		public int hashCode() {
			// A null value adds 0, so key 2 with a null value hashes to 34.
			return (int)l * 17 + ObjectUtils.hashCode(o);
		}

		@SuppressWarnings("unchecked")
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof TLongObjectMap)) {
				return false;
			}
			TLongObjectMap that = (TLongObjectMap)obj;
			// The other map has exactly one entry, so holding both key l and value o means that
			// entry pairs them.
			return that.size() == 1 && that.containsKey(l) && that.containsValue(o);
		}

		public String toString() {
			if (toStr == null) {
				toStr = "{" + l + "=" + o + "}";
			}
			return toStr;
		}
	}


	/**
	 * The constructor is private because the class only has static members and nested types.
	 */
	private Trove4JCollections() { }

}
