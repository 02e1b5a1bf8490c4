/*
 * Accumulates, per model element, the kinds of change made since the last session end and hands
 * them to listeners as one event. The recording methods share one insertion-ordered map that holds
 * a single delta per element, so repeated changes merge by OR-ing kind flags. They must be called
 * before the change is applied, because the old parent and old attribute values are captured on
 * the first call only. endSession takes and clears the map under the lock, then notifies listeners
 * outside it.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the changes that operations make to a model (deltas) until the session ends, then
 * notifies its listeners with them.
 */
public class MFOperationManager {

	/**
	 * Copy-on-write, so endSession can iterate the listeners without the lock while listeners are
	 * added or removed.
	 */
	private final List<IMFElementChangedListener> listeners = new CopyOnWriteArrayList<IMFElementChangedListener>();

	/**
	 * Keyed by element so each element has one delta; insertion order makes the event list the
	 * deltas in order of each element's first change.
	 */
	private final Map<IMFElement, Delta> deltas = new LinkedHashMap<IMFElement, Delta>();

	public MFOperationManager() {
	}

	public void addElementChangedListener(IMFElementChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeElementChangedListener(IMFElementChangedListener listener) {
		listeners.remove(listener);
	}

	public synchronized void added(IMFElement elem, IMFRootElement root) {
		delta(elem, root).kinds |= IMFElementDelta.ADDED;
	}

	public synchronized void aboutToDelete(IMFElement elem, IMFRootElement root) {
		Delta delta = delta(elem, root);
		delta.kinds |= IMFElementDelta.REMOVED;
		// Only the first removal in a session records the parent, and since this runs before the
		// deletion the parent is still attached.
		if (delta.oldParent == null) {
			delta.oldParent = elem.getParentElement();
		}
	}

	public synchronized void aboutToChangeAttribute(IMFElement elem, String name, IMFRootElement root) {
		Delta delta = delta(elem, root);
		delta.kinds |= IMFElementDelta.ATTRIBUTE_CHANGED;
		// The first recorded value wins: setting an attribute from a to b and then to c in one
		// session reports the old value a.
		if (!delta.oldValues.containsKey(name)) {
			delta.oldValues.put(name, elem instanceof MFElement ? ((MFElement) elem).getAttribute(name) : elem.valueOf("@" + name));
		}
	}

	public synchronized void textChanged(IMFElement elem, IMFRootElement root) {
		delta(elem, root).kinds |= IMFElementDelta.TEXT_CHANGED;
	}

	/**
	 * Called only from synchronized methods, so the map is always accessed under the lock.
	 */
	private Delta delta(IMFElement elem, IMFRootElement root) {
		Delta delta = deltas.get(elem);
		if (delta == null) {
			delta = new Delta(elem, root);
			deltas.put(elem, delta);
		}
		return delta;
	}

	public synchronized boolean hasDeltas() {
		return !deltas.isEmpty();
	}

	public synchronized int getDeltaSize() {
		return deltas.size();
	}

	/** Forgets the deltas collected so far without notifying them. */
	public synchronized void clear() {
		deltas.clear();
	}

	/**
	 * Ends the session: the listeners get the deltas collected since the previous end.
	 */
	public void endSession() {
		MFElementChangedEvent event;
		synchronized (this) {
			if (deltas.isEmpty()) {
				return;
			}
			event = new MFElementChangedEvent(new ArrayList<IMFElementDelta>(deltas.values()));
			deltas.clear();
		}
		// Listeners run outside the lock; changes they record go into the next session.
		for (IMFElementChangedListener listener : listeners) {
			listener.elementChanged(event);
		}
	}

	private static final class Delta implements IMFElementDelta {
		final IMFElement elem;
		final IMFRootElement root;
		int kinds;
		IMFElement oldParent;
		final Map<String, String> oldValues = new HashMap<String, String>();

		Delta(IMFElement elem, IMFRootElement root) {
			this.elem = elem;
			this.root = root;
		}

		public IMFElement getElement() {
			return elem;
		}

		public IMFRootElement getRootElement() {
			return root;
		}

		public int getKinds() {
			return kinds;
		}

		public IMFElement getOldParentElement() {
			return oldParent;
		}

		public boolean isAttributeChanged(String name) {
			return oldValues.containsKey(name);
		}

		public Set<String> getChangedAttributeNames() {
			return Collections.unmodifiableSet(oldValues.keySet());
		}

		public String getOldAttributeValue(String name) {
			return oldValues.get(name);
		}

		@Override
		public String toString() {
			return "Delta[" + elem + " kinds=" + kinds + " attrs=" + oldValues.keySet() + "]";
		}
	}
}
