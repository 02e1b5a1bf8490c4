/*
 * Problem types for the domain model, each with a default severity and display text; all of them
 * are reported in the DOMAIN group.
 */
package com.cyderex.ide.model.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;

public enum DomainProblem implements IProblemInfo.IType {
	DERIVATION_INCONSISTENCY(Severity.ERROR, "Inconsistent derivation"),
	IMPLEMENTATION(Severity.ERROR, "Domain Model not implementable at runtime"),
	INCONSISTENCY(Severity.ERROR, "Inconsistent Domain Model"),
	MISSING_CONTENT_TYPE(Severity.WARNING, "Missing content type"),
	RESTRICTION_INVALID(Severity.ERROR, "Restriction - Invalid expression"),
	/**
	 * Both restriction types share a display prefix but differ in severity: an invalid expression
	 * is an error, an inconsistent one a warning.
	 */
	RESTRICTION_INCONSISTENCY(Severity.WARNING, "Restriction - Inconsistent expression");

	private final Severity severity;
	private final String name;

	private DomainProblem(Severity severity, String name) {
		this.severity = Preconditions.checkNotNull(severity);
		this.name = Preconditions.checkNotNull(name);
	}

	@Override
	public String getKey() {
		// The key is "DOMAIN." plus the constant name, for example DOMAIN.MISSING_CONTENT_TYPE;
		// the display text from toString is not part of it.
		return new StringBuilder("DOMAIN.").append(name()).toString();
	}

	@Override
	public IProblemTypeGroup getGroup() {
		return ProblemTypeGroup.DOMAIN;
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
