/*
 * Defines the two problem types for output application configuration and properties, both errors
 * by default and both filed under the PROJECT group.
 */
package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;

/**
 * Log codes related to project modelling (output app config and properties).
 */
public enum OutputProblem implements IProblemInfo.IType {

  DESTINATION(Severity.ERROR, "Invalid output application configuration"),
  METADATA(Severity.ERROR, "Missing or invalid output application properties");

	private final Severity severity;
	private final String			name;

	private OutputProblem(Severity severity, String name) {
		this.severity = Preconditions.checkNotNull(severity);
		this.name = Preconditions.checkNotNull(name);
	}

	@Override
	public String getKey() {
		// Gives keys such as "OUTPUT.METADATA", built from the constant name rather than the
		// label.
		return "OUTPUT." + name();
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
		// Returns the label for display, e.g. "Invalid output application configuration" for
		// DESTINATION.
		return name;
	}
}
