/*
 * Holds two parallel lists of labels and values, filled pairwise by add so that the entry at index
 * i in one list matches index i in the other. The lists are exposed through a pair of suppliers
 * that return the same live list objects. The nested factory hands out one instance per string key
 * from a Guava cache, so repeated gets with the same key share an instance until clear invalidates
 * them all.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.List;
import java.util.Set;

final class        ElementsSupplier {
	static final class ElementsSupplierFactory   {
		/**
		 * The cache has no size or time limit, so entries stay until clear is called.
		 */
		private final LoadingCache<String, ElementsSupplier> cache = CacheBuilder
				.newBuilder().build(new CacheLoader<String, ElementsSupplier>() {
					@Override
					public ElementsSupplier load(String input) throws Exception {
						return new ElementsSupplier();
					}
				});

		ElementsSupplier get(String input) {
			return cache.getUnchecked(input);	
		}
		
		Set<String> keySet() {
			// Returns a live view of the cached keys, not a copy.
			return cache.asMap().keySet();
		}
		
		void clear() {
			cache.invalidateAll();
		}
	}

	/**
	 * Built from a throwaway factory, so this instance is never shared with any other factory's
	 * cache. Marking it unmodifiable makes add a logged no-op.
	 */
	static final					      ElementsSupplier EMPTY        = (new ElementsSupplier.ElementsSupplierFactory()).get("").setUnmodifiable();
	
	private       boolean                                unmodifiable = false; 
	private final   List<String>                         labels       = Lists.newArrayList();
	private final   List<String>                         values       = Lists.newArrayList();
	/**
	 * Suppliers.ofInstance returns the same list objects every time, so later add or clear calls
	 * are visible to anyone already holding this pair.
	 */
	private final ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> data = ImmutablePair.of(	Suppliers.ofInstance(labels), Suppliers.ofInstance(values));

	private ElementsSupplier setUnmodifiable () {
		unmodifiable = true;
		return this;
	}
	
	boolean containsLabel(String label) {
		return labels.contains(label);
	}

	boolean containsValue(String value) {
		return values.contains(value);
	}

	void add(String label, String value) {
		if (unmodifiable) {
			// The new exception is only logged to capture a stack trace; nothing is thrown and the
			// pair is discarded.
			Logs.logError(new RuntimeException(), DeployCore.getDefault()
					.getBundle());
		} else {
			labels.add(label);
			values.add(value);
		}
	}

	ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> getSupplier() {
		return data;
	}

	public void clear() {
		this.labels.clear();
		this.values.clear();
	}
}
