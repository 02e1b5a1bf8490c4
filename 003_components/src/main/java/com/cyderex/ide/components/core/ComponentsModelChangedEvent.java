/*
 * Holds the deltas of one model update; the constructor copies the list, so later changes to the
 * caller's list are not seen.
 */
package com.cyderex.ide.components.core;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class ComponentsModelChangedEvent {
	private List<ComponentsDelta> deltas;

	public ComponentsModelChangedEvent(List<ComponentsDelta> deltas) {
		this.deltas = ImmutableList.copyOf(deltas);
	}
	
	public Iterable<ComponentsDelta> getDeltas() {
		return deltas;
	}
}
