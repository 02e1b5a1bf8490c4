/*
 * Keeps a backing collection together with a live, read-only filtered view that hides every item
 * whose feature is in a mutable ignored set. Subclasses choose the feature: set element, map key,
 * map value or multimap value. The filtered view is built once, at construction, around a
 * predicate that reads the ignored set. Changes to either the backing collection or the ignored
 * set therefore show up in filtered() straight away.
 */
package com.cyderex.ide.model.groovytransform;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * ObjectView wraps a concrete collection (or a collection-like type)
 * whose objects each have a feature from a given set of features.
 * 
 * The {@code ObjectView} is able to manage a set of ignored features whose
 * instances are not considered as part of the filtered collection.
 */
abstract class ObjectView<T, F> {

	public static final class SetView<E> extends ObjectView<Set<E>, E> {
		private SetView(Set<E> full) {
			super(full);
		}
		@Override
		protected Set<E> createFiltered(Set<E> full, Predicate<E> predicate) {
			// Sets.filter returns a live view. The unmodifiable wrapper means writes must go
			// through full().
			return Collections.unmodifiableSet(Sets.filter(full, predicate));
		}
	}
	
	public static <E> SetView<E> onNewHashSet() {
		return new SetView<>(Sets.<E>newHashSet());
	}

	public static <E> SetView<E> onNewLinkedHashSet() {
		return new SetView<>(Sets.<E>newLinkedHashSet());
	}

	/**
	 * Stores the given set itself, so any later change to it shows in both full() and filtered().
	 */
	public static <E> SetView<E> onSet(Set<E> full) {
		return new SetView<>(full);
	}
	
	public static final class MapViewByKey<K, V> extends ObjectView<Map<K, V>, K> {
		private MapViewByKey(Map<K, V> full) {
			super(full);
		}
		@Override
		protected Map<K, V> createFiltered(Map<K, V> full, Predicate<K> predicate) {
			// Filters on keys. For example, after startIgnoring("foo"), filtered().get("foo")
			// returns null while full() still holds the entry.
			return Collections.unmodifiableMap(Maps.filterKeys(full, predicate));
		}
	}

	public static <K, V> MapViewByKey<K, V> onNewHashMapByKey() {
		return new MapViewByKey<>(Maps.<K, V>newHashMap());
	}

	public static <K, V> MapViewByKey<K, V> onMapByKey(Map<K, V> full) {
		return new MapViewByKey<>(full);
	}

	public static final class MapViewByValue<K, V> extends ObjectView<Map<K, V>, V> {
		private MapViewByValue(Map<K, V> full) {
			super(full);
		}
		@Override
		protected Map<K, V> createFiltered(Map<K, V> full, Predicate<V> predicate) {
			// Drops every entry whose value is ignored, whatever its key.
			return Collections.unmodifiableMap(Maps.filterValues(full, predicate));
		}
	}

	public static <K, V> MapViewByValue<K, V> onNewHashMapByValue() {
		return new MapViewByValue<>(Maps.<K, V>newHashMap());
	}

	public static <K, V> MapViewByValue<K, V> onMapByValue(Map<K, V> full) {
		return new MapViewByValue<>(full);
	}

	public static final class MultimapViewByValue<K, V> extends ObjectView<Multimap<K, V>, V> {
		private MultimapViewByValue(Multimap<K, V> full) {
			super(full);
		}
		@Override
		protected Multimap<K, V> createFiltered(Multimap<K, V> full, Predicate<V> predicate) {
			// Only the ignored key-value pairs are dropped. A key stays visible while it still has
			// at least one non-ignored value.
			return Multimaps.unmodifiableMultimap(Multimaps.filterValues(full, predicate));
		}
	}
	
	public static <K, V> MultimapViewByValue<K, V> onNewArrayListMultimapByValue() {
		return new MultimapViewByValue<K, V>(ArrayListMultimap.<K, V>create());
	}

	public static <K, V> MultimapViewByValue<K, V> onMultimapByValue(Multimap<K, V> full) {
		return new MultimapViewByValue<K, V>(full);
	}

	/**
	 * Backing view for this object view.
	 */
	private final T full;
	
	/**
	 * The view of filtered content for this object view.
	 */
	private final T filtered;
	
	/**
	 * The current set of ignored features.
	 */
	private final Set<F> ignoredValues = Sets.newHashSet();
	
	protected ObjectView(T full) {
		this.full = Preconditions.checkNotNull(full);
		// ignoredValues is already initialized here, because field initializers run before the
		// constructor body. createFiltered runs during construction, so overrides should use only
		// their arguments.
		this.filtered = createFiltered(full, new FilterPredicate());
	}
	
	protected abstract T createFiltered(T full, Predicate<F> predicate);
	
	public T full() {
		return full;
	}
	
	public T filtered() {
		return filtered;
	}
	
	public boolean isIgnoring(F value) {
		return ignoredValues.contains(value);
	}
	
	/**
	 * Returns true only when the value was not already ignored. stopIgnoring likewise returns true
	 * only when it was.
	 */
	public boolean startIgnoring(F value) {
		return ignoredValues.add(value);
	}
	
	public boolean stopIgnoring(F value) {
		return ignoredValues.remove(value);
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof ObjectView<?, ?>)) return false;
		ObjectView<?, ?> that = (ObjectView<?, ?>) obj;
		// Two views with the same backing content but different ignored sets are unequal.
		return this.full.equals(that.full)
				&&  this.ignoredValues.equals(that.ignoredValues);
	}
	
	@Override
	public final int hashCode() {
		// Using only full keeps hashCode consistent with equals, since equal views always have
		// equal backing collections.
		return this.full.hashCode();
	}
	
	@Override
	public String toString() {
		return this.full.toString();
	}
	
	private final class FilterPredicate implements Predicate<F> {
		@Override
		public boolean apply(F value) {
			// Evaluated on every read of the filtered view, not cached.
			return !ignoredValues.contains(value);
		}
	}
	
}
