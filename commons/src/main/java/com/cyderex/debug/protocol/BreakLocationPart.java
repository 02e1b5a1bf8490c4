package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;

/** Where a breakpoint stops: the steps of a group on a model item of a location type. */
public class BreakLocationPart extends AbstractDebugPart {

	private static final long serialVersionUID = 1L;

	private final ILocationType type;
	private final String item;
	private final ILocationStepGroup group;

	public BreakLocationPart(ILocationType type, String item, ILocationStepGroup group) {
		this.type = type;
		this.item = item;
		this.group = group;
	}

	public ILocationType getType() {
		return type;
	}

	public String getItem() {
		return item;
	}

	public ILocationStepGroup getGroup() {
		return group;
	}
}
