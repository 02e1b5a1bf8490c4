/*
 * Enumerates the problem types for XML structure and references, all in the CORE group; every one
 * defaults to error except REFERENCE_UNNECESSARY, which defaults to warning.
 */
package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;

/**
 * Log codes related to XML structures.
 */
public enum StructureProblem implements IProblemInfo.IType {

  EXCESS(Severity.ERROR, "Structure - Excess elements or attributes"),
  FEATURE_REMOVED(Severity.ERROR, "Usage of removed feature"),
  INVALID(Severity.ERROR, "Structure - Invalid elements or attributes"),
  MISSING(Severity.ERROR, "Structure - Missing required elements, attribute or values"),
  REFERENCE_ILLEGAL(Severity.ERROR, "References - Illegal referenced element"),
  REFERENCE_UNNECESSARY(Severity.WARNING, "References - Unnecessary referenced element"),
  REFERENCE_INVALID(Severity.ERROR, "References - Non-existent identifier"),
  REFERENCE_MISSING(Severity.ERROR, "References - Missing reference attribute"),
  VALUE_INVALID(Severity.ERROR, "Structure - Invalid attribute value");

	private final Severity severity;
	private final String			name;

	/**
	 * Rejects a null severity or label, which would fail while the enum class is initialised.
	 */
	private StructureProblem(Severity severity, String name) {
		this.severity = Preconditions.checkNotNull(severity);
		this.name = Preconditions.checkNotNull(name);
	}

	@Override
	public String getKey() {
		// The key prefix is "STRUCTURE" even though the group is CORE, so REFERENCE_INVALID gives
		// "STRUCTURE.REFERENCE_INVALID".
		return "STRUCTURE." + name();
	}

	@Override
	public IProblemTypeGroup getGroup() {
		return ProblemTypeGroup.CORE;
	}

	@Override
	public Severity getDefaultSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		// Displays the label, whose "Structure" or "References" prefix tells the two kinds apart,
		// e.g. "References - Non-existent identifier".
		return name;
	}
}
