/*
 * Leaves the stored pairs untouched but lists them in sorted order: each view rebuilds a TreeMap
 * keyed by String.valueOf of every key and returns a fresh snapshot, so later changes to the
 * properties do not show in a view already returned.
 */
package com.cyderex.commons.collections;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/** Properties that list, and so store, their keys in sorted order. */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private TreeMap<String, Object> sorted() {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		for (Map.Entry<Object, Object> e : super.entrySet()) {
			// Keys rank by their string form; two distinct keys with equal string forms keep only
			// the last one seen.
			map.put(String.valueOf(e.getKey()), e.getKey());
		}
		return map;
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(sorted().values());
	}

	@Override
	public Set<Object> keySet() {
		return Collections.unmodifiableSet(new LinkedHashSet<Object>(sorted().values()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
		for (Object key : sorted().values()) {
			// The value is looked up when the snapshot is built, and the immutable entry rejects
			// setValue.
			entries.add(new java.util.AbstractMap.SimpleImmutableEntry<Object, Object>(key, get(key)));
		}
		return Collections.unmodifiableSet(entries);
	}
}
