package com.cyderex.debug.profile;

import java.io.Serializable;
import java.util.List;

/** Steps a breakpoint stops at together. */
public interface ILocationStepGroup extends Serializable {

	String name();

	String getDescription();

	List<? extends IDistinctStep> getSteps();
}
