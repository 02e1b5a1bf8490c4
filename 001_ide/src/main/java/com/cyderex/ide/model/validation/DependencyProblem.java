/*
 * Problem types for project dependencies, covering referenced projects and custom components; both
 * are errors in the PROJECT group.
 */
package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;

public enum DependencyProblem implements IProblemInfo.IType {
	REFERENCED_PROJECT(Severity.ERROR, "Missing or invalid referenced project"),
	COMPONENT_DEFINITION(Severity.ERROR, "Missing custom component");

	private final Severity severity;
	private final String name;

	private DependencyProblem(Severity severity, String name) {
		this.severity = Preconditions.checkNotNull(severity);
		this.name = Preconditions.checkNotNull(name);
	}

	@Override
	public String getKey() {
		// For example, REFERENCED_PROJECT gets the key DEPENDENCY.REFERENCED_PROJECT; the key uses
		// name(), and only toString returns the display text.
		return new StringBuilder("DEPENDENCY.").append(name()).toString();
	}

	@Override
	public IProblemTypeGroup getGroup() {
		return ProblemTypeGroup.PROJECT;
	}

	@Override
	public Severity getDefaultSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		return name;
	}
}
