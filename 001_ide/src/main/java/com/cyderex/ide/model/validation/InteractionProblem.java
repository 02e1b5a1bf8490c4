/*
 * Enumerates the interaction-model problem types that checks report, each pairing a default
 * severity with a readable label; every constant belongs to the INTERACTION group and gets a key
 * made from its constant name.
 */
package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;

/**
 * Log codes related to interaction modelling (on IFML).
 */
public enum InteractionProblem implements IProblemInfo.IType {

	CONDITIONAL_EXPR_INVALID(Severity.ERROR, "Invalid Conditional Expression"),
	DATA_IMPLEMENTATION(Severity.WARNING, "Incompatibility with Domain Model"),
	EMPTY_AUTO_BINDING(Severity.WARNING, "Empty automatic binding"),
	FILE_MISSING(Severity.ERROR, "Missing file required by interaction model (e.g. scripts)"), 
	INCONSISTENCY(Severity.WARNING, "Inconsistent interaction model"),
  DUPLICATED_NAMES(Severity.ERROR, "Duplication of names that must be unique in some context"),
  PARAM_INVALID(Severity.ERROR, "Invalid input/output parameter"),
  PARAM_MISSING(Severity.ERROR, "Missing input/output parameter"),
	SUSPECT(Severity.WARNING, "Suspicious interaction model"),
  UNUSED_PASSING(Severity.WARNING, "Unused passing parameter binding");

	private final Severity severity;
	private final String			name;

	private InteractionProblem(Severity severity, String name) {
		this.severity = Preconditions.checkNotNull(severity);
		this.name = Preconditions.checkNotNull(name);
	}

	@Override
	public String getKey() {
		// Uses the constant name rather than the label, so the key does not change when the label
		// text does; PARAM_MISSING gives "INTERACTION.PARAM_MISSING".
		return "INTERACTION." + name();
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
		// Returns the readable label, so printing a constant shows text such as "Unused passing
		// parameter binding" rather than its constant name.
		return name;
	}
}
