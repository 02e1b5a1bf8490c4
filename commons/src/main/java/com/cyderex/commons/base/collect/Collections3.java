package com.cyderex.commons.base.collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.common.collect.Iterables;

public final class Collections3 {

	private Collections3() {
	}

	/**
	 * A new list of the elements in their natural order; elements that are not comparable (e.g.
	 * workspace files) are ordered by their text.
	 */
	public static <T> List<T> getSorted(Iterable<? extends T> elements) {
		List<T> list = new ArrayList<>();
		Iterables.addAll(list, elements);
		Collections.sort(list, new Comparator<T>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public int compare(T o1, T o2) {
				if (o1 instanceof Comparable && o2 != null && o1.getClass().isInstance(o2)) {
					return ((Comparable) o1).compareTo(o2);
				}
				return String.valueOf(o1).compareTo(String.valueOf(o2));
			}
		});
		return list;
	}

	/** A new list of the elements in the comparator's order. */
	public static <T> List<T> getSorted(Iterable<? extends T> elements, Comparator<? super T> comparator) {
		List<T> list = new ArrayList<>();
		Iterables.addAll(list, elements);
		Collections.sort(list, comparator);
		return list;
	}

	/** A new list of the elements in the order of the comparator the supplier gives. */
	public static <T> List<T> getSorted(Iterable<? extends T> elements,
			com.google.common.base.Supplier<? extends Comparator<? super T>> comparatorSupplier) {
		return getSorted(elements, comparatorSupplier.get());
	}
}
