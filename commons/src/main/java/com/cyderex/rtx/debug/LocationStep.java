package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IDistinctStep;

/** The steps of the run-time execution of model elements where a thread can stop. */
public enum LocationStep implements IDistinctStep {

	PROPAGATE("Parameter propagation"), EXECUTE("Execution"), RESULT("Result"), PAGE_COMPUTE("Page computation"), PAGE_RENDER("Page rendering");

	private final String description;

	private LocationStep(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
