package com.calvirio.util;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * The base class for object pooling.
 * Instances are created and shared through a {@link Factory}, which keeps them
 * in a weak hash map keyed by a caller-supplied key.
 */
public class SharedObject {
	private Object _cacheKey;

	/**
	 * Creates an instance. Only subclasses can be instantiated.
	 */
	protected SharedObject() {
	}

	/**
	 * The base class for the object factory per class. The type parameter {@code K}
	 * specifies the key type, while {@code T} specifies the
	 * data type of the instance.
	 */
	public static abstract class Factory<K, T extends SharedObject> {

		/**
		 * Map keys are held weakly and values through weak references, so the map by itself keeps
		 * neither the key nor the instance alive.
		 */
		private final WeakHashMap<CacheKey<K>, WeakReference<T>> cache;

		protected Factory() {
			cache = new WeakHashMap<CacheKey<K>, WeakReference<T>>();
		}

		protected Factory(final int initialCapacity) {
			cache = new WeakHashMap<CacheKey<K>, WeakReference<T>>(initialCapacity);
		}

		private synchronized T put(final CacheKey<K> ckey, final T obj) {
			final WeakReference<T> r = cache.put(ckey, new WeakReference<T>(obj));
			if (r == null)
				return null;
			// Returns the instance that was replaced, or null if none was mapped or it has already
			// been collected.
			return r.get();
		}

		private synchronized T get(final K key) {
			final CacheKey<K> ckey = new CacheKey<K>(key);
			final WeakReference<T> r = cache.get(ckey);
			if (r == null)
				return null;
			return r.get();
		}

		/**
		 * Factory method that either gets an existing instance, or creates a new one and caches it.
		 * The arguments are passed into the {@link #newInstance(java.lang.Object, java.lang.Object...)} method.
		 * There is synchronization at the method level.
		 * @param key the key.
		 * @param args variable arguments that get passed into the constructor.
		 * @return the data type instance.
		 */
		public final synchronized T getInstance(final K key, final Object... args) {
			T t = get(key);
			if (t != null)
				return t;
			t = newInstance(key, args);
			// The instance is assigned to a SharedObject variable so the private cache-key field
			// can be set from this nested class.
			final SharedObject shared = t;
			final CacheKey<K> ckey = new CacheKey<K>(key);
			// the instance holds its cache key strongly, so the entry lives as long as the instance
			shared._cacheKey = ckey;
			// The put is synchronized on the same factory already locked here, so it re-enters the
			// lock without blocking.
			put(ckey, t); // put back in the map
			return t;
		}

		/**
		 * Returns the current size of the weak hash map.
		 * 
		 * @return the size of the lookup table. Use for debugging only.
		 */
		public final synchronized int size() {
			// Weak entries may be cleared at any time, so the count is only approximate.
			return cache.size();
		}

		/**
		 * Creates a new instance when look up the cache results in
		 * {@code null}.
		 * 
		 * @param key  the key that is looked up in the cache.
		 * @param args variable arguments that get passed along.
		 * @return the instance of the sub-class of {@link SharedObject}. Should not be {@code null}.
		 */
		protected abstract T newInstance(K key, Object... args);
	}

	/**
	 * Comparable key.
	 * 
	 */
	private static class CacheKey<K> {
		private final K key;

		public CacheKey(K key) {
			// Null keys are rejected because equals and hashCode delegate to the key.
			if (key == null)
				throw new NullPointerException();
			this.key = key;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(final Object o) {
			if (o == null)
				return false;
			if (!(o instanceof CacheKey<?>))
				return false;
			return key.equals(((CacheKey<K>) o).key);
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}
	}
}
