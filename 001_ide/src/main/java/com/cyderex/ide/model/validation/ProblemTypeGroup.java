/*
 * Names the groups that problem types are filed under; getName returns the display text, such as
 * "Core Structure" for CORE.
 */
package com.cyderex.ide.model.validation;

import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;

/**
 * Groups defined for IFML problems.
 */
public enum ProblemTypeGroup implements IProblemTypeGroup {

	PROJECT("Project"), 
	CORE("Core Structure"), 
	DOMAIN("Domain Model"), 
	INTERACTION("Interaction Model"), 
	LAYOUT("Layout");

	private final String name;

	private ProblemTypeGroup(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

}
