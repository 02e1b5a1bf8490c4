package com.cyderex.debug.profile;

import java.io.Serializable;
import java.util.List;

/** A kind of model element a breakpoint can be set on. */
public interface ILocationType extends Serializable {

	String name();

	List<? extends ILocationStepGroup> getStepGroups();

	/** The group of this type holding the step; null when none does. */
	ILocationStepGroup getStepGroup(IDistinctStep step);
}
