/*
 * Lists the layout problem types, each with a default severity and a label, all filed under the
 * LAYOUT group.
 */
package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;

/**
 * Log codes related to layout modelling (on IFML).
 */
public enum LayoutProblem implements IProblemInfo.IType {

  FILE_MISSING(Severity.ERROR, "Missing layout file"),
  INCONSISTENCY(Severity.WARNING, "Inconsistent layout"),
  LOCATION_INVALID(Severity.ERROR, "Invalid location usage"),
  MISSING(Severity.WARNING, "Missing layout configuration"),
  PARAMETER_INVALID(Severity.WARNING, "Invalid layout parameter"),
  PARAMETER_VALUE_INVALID(Severity.ERROR, "Invalid layout parameter value");

	private final Severity severity;
	private final String			name;

	/**
	 * Both arguments must be non-null; a null throws while the enum class is being initialised.
	 */
	private LayoutProblem(Severity severity, String name) {
		this.severity = Preconditions.checkNotNull(severity);
		this.name = Preconditions.checkNotNull(name);
	}

	@Override
	public String getKey() {
		// Builds the key from the constant name, so MISSING yields "LAYOUT.MISSING" whatever its
		// label says.
		return "LAYOUT." + name();
	}

	@Override
	public IProblemTypeGroup getGroup() {
		return ProblemTypeGroup.LAYOUT;
	}

	@Override
	public Severity getDefaultSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		// Shows the label instead of the constant name, for example "Missing layout file" for
		// FILE_MISSING.
		return name;
	}
}
