/*
 * Gathers the deltas of one session, keyed by their element and kept in the order they were given.
 * The queries filter those deltas by kind bits, element type or changed attribute name, or collect
 * their roots. The map is filled only by the constructor, so every query sees the same deltas.
 */
package com.cyderex.commons.mf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The deltas of one operation session.
 */
public class MFElementChangedEvent {

	private final Map<IMFElement, IMFElementDelta> deltas;

	public MFElementChangedEvent(Collection<? extends IMFElementDelta> deltas) {
		// When two deltas share an element, the later one replaces the earlier but keeps the
		// earlier one's place in the order.
		this.deltas = new LinkedHashMap<IMFElement, IMFElementDelta>();
		for (IMFElementDelta delta : deltas) {
			this.deltas.put(delta.getElement(), delta);
		}
	}

	public Collection<IMFElementDelta> getDeltas() {
		return Collections.unmodifiableCollection(deltas.values());
	}

	public boolean hasDeltas() {
		return !deltas.isEmpty();
	}

	/** Whether an element of the type changed. */
	public boolean hasDeltas(Class<?> type) {
		for (IMFElementDelta delta : deltas.values()) {
			// Class.isInstance is false for null, so a delta without an element never matches.
			if (type.isInstance(delta.getElement())) {
				return true;
			}
		}
		return false;
	}

	public IMFElementDelta getDelta(IMFElement elem) {
		return deltas.get(elem);
	}

	/** The deltas having one of the given kinds. */
	public List<IMFElementDelta> getDeltas(int kinds) {
		List<IMFElementDelta> result = new ArrayList<IMFElementDelta>();
		for (IMFElementDelta delta : deltas.values()) {
			// Kinds are or'ed bits: a delta with kinds 257 (ADDED | ATTRIBUTE_CHANGED) matches a
			// query of 256, since 257 & 256 = 256.
			if ((delta.getKinds() & kinds) != 0) {
				result.add(delta);
			}
		}
		return result;
	}

	/** The deltas of the elements of the given type. */
	public Set<IMFElementDelta> getDeltas(Class<?> type) {
		Set<IMFElementDelta> result = new LinkedHashSet<IMFElementDelta>();
		for (IMFElementDelta delta : deltas.values()) {
			if (type.isInstance(delta.getElement())) {
				result.add(delta);
			}
		}
		return result;
	}

	public List<IMFElementDelta> getDeltas(Class<?> type, int kinds) {
		List<IMFElementDelta> result = new ArrayList<IMFElementDelta>();
		// The type is filtered first and the kind bits second, so the result keeps the order of
		// the deltas.
		for (IMFElementDelta delta : getDeltas(type)) {
			if ((delta.getKinds() & kinds) != 0) {
				result.add(delta);
			}
		}
		return result;
	}

	public Set<IMFElementDelta> getDeltasByAttributeName(String name) {
		Set<IMFElementDelta> result = new LinkedHashSet<IMFElementDelta>();
		for (IMFElementDelta delta : deltas.values()) {
			if (delta.isAttributeChanged(name)) {
				result.add(delta);
			}
		}
		return result;
	}

	public Set<IMFRootElement> getRootElements() {
		Set<IMFRootElement> roots = new LinkedHashSet<IMFRootElement>();
		for (IMFElementDelta delta : deltas.values()) {
			// Deltas without a root are skipped, and the set holds each root once.
			if (delta.getRootElement() != null) {
				roots.add(delta.getRootElement());
			}
		}
		return roots;
	}

	public boolean isRootAffected(IMFRootElement root) {
		// The root set is rebuilt on every call, so each check walks all the deltas.
		return getRootElements().contains(root);
	}
}
