package com.cyderex.model.query.cache;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Memoizes values computed from the model for the life of a query context. A value is keyed by
 * its initializer's class (and a key, for one-argument initializers), so each query site owns its
 * entries.
 */
public class Cache {

	/** Computes a value with no argument. */
	public interface Initializer0<V> {
		V init() throws Exception;
	}

	/** Computes a value from a key. */
	public interface Initializer1<K, V> {
		V init(K key) throws Exception;
	}

	private final Map<Object, Object> values = Maps.newHashMap();

	@SuppressWarnings("unchecked")
	public synchronized <V> V get(Initializer0<V> initializer) {
		Object key = initializer.getClass();
		if (values.containsKey(key)) {
			return (V) values.get(key);
		}
		V value;
		try {
			value = initializer.init();
		} catch (Exception e) {
			throw new CacheInitializationException(e);
		}
		values.put(key, value);
		return value;
	}

	@SuppressWarnings("unchecked")
	public synchronized <K, V> V get(K key, Initializer1<K, V> initializer) {
		Object cacheKey = Maps.immutableEntry(initializer.getClass(), key);
		if (values.containsKey(cacheKey)) {
			return (V) values.get(cacheKey);
		}
		V value;
		try {
			value = initializer.init(key);
		} catch (Exception e) {
			throw new CacheInitializationException(e);
		}
		values.put(cacheKey, value);
		return value;
	}

	public synchronized void clear() {
		values.clear();
	}
}
