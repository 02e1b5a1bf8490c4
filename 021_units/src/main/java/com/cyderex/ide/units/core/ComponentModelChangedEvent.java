/*
 * Carries a batch of element deltas to model-change listeners; the constructor keeps them as a
 * read-only list view.
 */
package com.cyderex.ide.units.core;

import java.util.Collections;
import java.util.List;

public class ComponentModelChangedEvent {

	private List<ComponentModelElementDelta> deltas;

	public ComponentModelChangedEvent(List<ComponentModelElementDelta> deltas) {
		this.deltas = Collections.unmodifiableList(deltas);
	}

	public List<ComponentModelElementDelta> getDeltas() {
		return deltas;
	}

}
