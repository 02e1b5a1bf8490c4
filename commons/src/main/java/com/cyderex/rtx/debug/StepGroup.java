/*
 * An enum whose constants each pair a display description with a fixed, ordered list of location
 * steps that a breakpoint in that group covers.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.ILocationStepGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The step groups a breakpoint is set on: before an element runs, or once it has run. */
public enum StepGroup implements ILocationStepGroup {

	/**
	 * EXECUTE and PAGE_EXECUTE each span two steps, PROPAGATE followed by their own step, while
	 * RESULT and PAGE_RESULT span a single step.
	 */
	EXECUTE("Before execution", LocationStep.PROPAGATE, LocationStep.EXECUTE), RESULT("After execution", LocationStep.RESULT), PAGE_EXECUTE(
			"Before page computation", LocationStep.PROPAGATE, LocationStep.PAGE_COMPUTE), PAGE_RESULT("Before page rendering", LocationStep.PAGE_RENDER);

	private final String description;
	private final List<LocationStep> steps;

	private StepGroup(String description, LocationStep... steps) {
		this.description = description;
		// The varargs keep their declared order, and the unmodifiable wrapper stops callers of
		// getSteps from altering a constant's shared list.
		this.steps = Collections.unmodifiableList(Arrays.asList(steps));
	}

	public String getDescription() {
		return description;
	}

	public List<LocationStep> getSteps() {
		return steps;
	}
}
