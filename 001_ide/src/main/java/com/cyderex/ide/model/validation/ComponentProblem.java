/*
 * Problem types for view components and operations, each pairing a default severity with display
 * text; all of them belong to the INTERACTION group.
 */
package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;

public enum ComponentProblem implements IProblemInfo.IType {
	MAJOR_ISSUE(Severity.ERROR, "View Component or Operation major issue"),
	MINOR_ISSUE(Severity.WARNING, "View Component or Operation minor issue"),
	NATIVE_PLUGINS_CONFLICT(Severity.WARNING, "The same plugin is required and contributed by multiple components");

	private final Severity severity;
	private final String name;

	private ComponentProblem(Severity severity, String name) {
		// A null severity or name fails the enum's initialization.
		this.severity = Preconditions.checkNotNull(severity);
		this.name = Preconditions.checkNotNull(name);
	}

	@Override
	public String getKey() {
		// The key is "COMPONENT." plus the constant name, for example COMPONENT.MAJOR_ISSUE, while
		// toString returns the display text.
		return new StringBuilder("COMPONENT.").append(name()).toString();
	}

	@Override
	public IProblemTypeGroup getGroup() {
		return ProblemTypeGroup.INTERACTION;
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
