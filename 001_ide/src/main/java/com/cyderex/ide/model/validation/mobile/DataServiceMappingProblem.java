/*
 * Each constant carries a default severity and a display name returned by toString, and every
 * constant falls in the domain problem group.
 */
package com.cyderex.ide.model.validation.mobile;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.commons.mf.ui.validation.IProblemTypeGroup;
import com.cyderex.commons.mf.ui.validation.Severity;
import com.cyderex.ide.model.validation.ProblemTypeGroup;

/**
 * Data/User Service mapping problems
 */
public enum DataServiceMappingProblem implements IProblemInfo.IType {
	FRAGILITY(
		Severity.WARNING,
		"Data/User Service - Fragile mapping"),
	INCONSISTENCY(
		Severity.ERROR,
		"Data/User Service - Inconsistent mapping"),
	MISMATCH(
		Severity.ERROR,
		"Data/User Service - Mapping not compatible with exposed services"),
	UNMAPPED_ATTRIBUTE(
		Severity.WARNING,
		"Data/User Service - Unmapped attribute of mapped class");

	private final Severity severity;
	private final String name;

	/**
	 * Both arguments are null-checked, so a constant missing a severity or name fails when the
	 * enum class initializes.
	 */
	private DataServiceMappingProblem(Severity severity, String name) {
		this.severity = Preconditions.checkNotNull(severity);
		this.name = Preconditions.checkNotNull(name);
	}

	/**
	 * The key is the prefix plus the constant name, e.g. DATA_SERVICE_MAPPING.MISMATCH; the mobile
	 * problem type registry looks types up by this key.
	 */
	public String getKey() {
		return new StringBuilder("DATA_SERVICE_MAPPING.")
				.append(name())
				.toString();
	}

	public IProblemTypeGroup getGroup() {
		return ProblemTypeGroup.DOMAIN;
	}

	public Severity getDefaultSeverity() {
		return severity;
	}
	
	public String toString() {
		return name;
	}
}
