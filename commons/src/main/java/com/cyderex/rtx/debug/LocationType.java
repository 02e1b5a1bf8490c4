/*
 * Enumerates the element kinds the run time can stop at, each holding a fixed, read-only list of
 * step groups; getStepGroup maps one step to the group of that list containing it.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The model elements the run time can stop at, with the step groups each offers. */
public enum LocationType implements ILocationType {

	PAGE(StepGroup.PAGE_EXECUTE, StepGroup.PAGE_RESULT), VIEW_COMPONENT(StepGroup.EXECUTE, StepGroup.RESULT), OPERATION(StepGroup.EXECUTE,
			StepGroup.RESULT), OPERATION_MODULE(StepGroup.EXECUTE, StepGroup.RESULT), JOB(StepGroup.EXECUTE, StepGroup.RESULT), LINK(StepGroup.EXECUTE);

	private final List<StepGroup> stepGroups;

	private LocationType(StepGroup... stepGroups) {
		// Wrapped unmodifiable so that no caller of getStepGroups can change a constant's shared
		// list.
		this.stepGroups = Collections.unmodifiableList(Arrays.asList(stepGroups));
	}

	public List<StepGroup> getStepGroups() {
		return stepGroups;
	}

	/**
	 * Searches in declaration order, so the first group listing the step wins; null when none
	 * does.
	 */
	public ILocationStepGroup getStepGroup(IDistinctStep step) {
		for (StepGroup group : stepGroups) {
			if (group.getSteps().contains(step)) {
				return group;
			}
		}
		return null;
	}
}
