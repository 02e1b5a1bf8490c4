package com.cyderex.commons.base;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners, each held once (by identity); iterating sees a snapshot, so listeners may be added
 * or removed while the others are notified.
 */
public final class ListenerList<L> implements Iterable<L> {

	private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();

	public boolean add(L listener) {
		for (L l : listeners) {
			if (l == listener) {
				return false;
			}
		}
		return listeners.add(listener);
	}

	public boolean remove(L listener) {
		return listeners.removeIf(l -> l == listener);
	}

	public boolean isEmpty() {
		return listeners.isEmpty();
	}

	@Override
	public Iterator<L> iterator() {
		return listeners.iterator();
	}
}
