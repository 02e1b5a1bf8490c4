/*
 * Declares the problem types for built mobile packages, each with a default severity, a display
 * name returned by toString, and the project problem group.
 */
package com.cyderex.ide.model.validation.mobile;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;
import com.cyderex.ide.model.validation.ProblemTypeGroup;

public enum BuiltPackageProblem implements IProblemInfo.IType {
	MISSING_IMAGE_SIZE(
			Severity.WARNING,
			"Missing mobile image of exact required size");

	private final Severity severity;
	private final String name;

	private BuiltPackageProblem(Severity severity, String name) {
		this.severity = Preconditions.checkNotNull(severity);
		this.name = Preconditions.checkNotNull(name);
	}

	/**
	 * Builds the key by appending the constant name to the prefix, so MISSING_IMAGE_SIZE yields
	 * BUILT_PACKAGEMISSING_IMAGE_SIZE; keys must stay unique across all problem types registered
	 * together.
	 */
	public String getKey() {
		return new StringBuilder("BUILT_PACKAGE")
				.append(name())
				.toString();
	}

	public IProblemTypeGroup getGroup() {
		return ProblemTypeGroup.PROJECT;
	}

	public Severity getDefaultSeverity() {
		return severity;
	}

	public String toString() {
		return name;
	}
}
