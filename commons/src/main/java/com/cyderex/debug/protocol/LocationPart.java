/*
 * Places a stack frame at one step of a model item: the location type, the distinct step reached
 * and the item's name, as FramePart carries it.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationType;

/** Where a frame stands: a step on a model item. */
public class LocationPart extends AbstractDebugPart {

	private static final long serialVersionUID = 1L;

	private final ILocationType type;
	private final IDistinctStep step;
	private final String item;

	public LocationPart(ILocationType type, IDistinctStep step, String item) {
		this.type = type;
		this.step = step;
		this.item = item;
	}

	public ILocationType getType() {
		return type;
	}

	public IDistinctStep getStep() {
		return step;
	}

	public String getItem() {
		return item;
	}
}
