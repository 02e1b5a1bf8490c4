/*
 * Builds Guava loading caches with default settings whose loader makes an empty ArrayList, HashSet
 * or HashMap the first time a key is requested, so callers can group values by key without
 * checking for an existing entry.
 */
package com.cyderex.commons.base.collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

/** Caches that hand out a new empty collection for a key seen for the first time. */
public final class LoadingCaches {

	private LoadingCaches() {
	}

	public static <K, V> LoadingCache<K, List<V>> newArrayListCache() {
		return CacheBuilder.newBuilder().build(new CacheLoader<K, List<V>>() {
			@Override
			public List<V> load(K key) {
				// Later gets of the same key return this same list while the entry stays cached,
				// so additions to it accumulate.
				return new ArrayList<V>();
			}
		});
	}

	public static <K, V> LoadingCache<K, Set<V>> newHashSetCache() {
		return CacheBuilder.newBuilder().build(new CacheLoader<K, Set<V>>() {
			@Override
			public Set<V> load(K key) {
				return new HashSet<V>();
			}
		});
	}

	public static <K, K2, V> LoadingCache<K, Map<K2, V>> newHashMapCache() {
		return CacheBuilder.newBuilder().build(new CacheLoader<K, Map<K2, V>>() {
			@Override
			public Map<K2, V> load(K key) {
				return new HashMap<K2, V>();
			}
		});
	}
}
