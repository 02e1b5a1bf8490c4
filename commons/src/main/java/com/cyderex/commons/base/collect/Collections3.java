package com.cyderex.commons.base.collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.common.collect.Iterables;

public final class Collections3 {

	private Collections3() {
	}

	/** A new list of the elements in their natural order. */
	public static <T extends Comparable<? super T>> List<T> getSorted(Iterable<? extends T> elements) {
		List<T> list = new ArrayList<>();
		Iterables.addAll(list, elements);
		Collections.sort(list);
		return list;
	}

	/** A new list of the elements in the comparator's order. */
	public static <T> List<T> getSorted(Iterable<? extends T> elements, Comparator<? super T> comparator) {
		List<T> list = new ArrayList<>();
		Iterables.addAll(list, elements);
		Collections.sort(list, comparator);
		return list;
	}
}
