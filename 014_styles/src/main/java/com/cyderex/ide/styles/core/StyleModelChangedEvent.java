/*
 * Carries the element deltas of one style model change as a read-only view of the given list.
 */
package com.cyderex.ide.styles.core;

import java.util.Collections;
import java.util.List;

public class StyleModelChangedEvent {

	private List<StyleModelElementDelta> deltas;

	public StyleModelChangedEvent(List<StyleModelElementDelta> deltas) {
		this.deltas = Collections.unmodifiableList(deltas);
	}

	public List<StyleModelElementDelta> getDeltas() {
		return deltas;
	}

}
