package com.cyderex.ide.core.grid.managers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Immutable result of checking a page. The shared READY instance has no problem description and
 * severity 0.
 */
public final class PageValidation {

	public enum PageValidationType {
		READY,
		CONVERTABLE_AUTOMATICALLY,
		CONVERTABLE_MANUALLY
	}

	public static final PageValidation READY = new PageValidation(
			PageValidationType.READY, null, 0);

	public final PageValidationType type;

	public final String problemDescription;

	public final int severity;

	public PageValidation(PageValidationType validationType,
			String problemDescription, int severity) {
		this.type = validationType;
		Preconditions.checkNotNull(validationType);
		// An empty description is stored as null, so callers only need to test for null.
		this.problemDescription = Strings.emptyToNull(problemDescription);
		this.severity = severity;
	}

	private String asString;

	private String computeAsString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(".");
		sb.append(type);
		sb.append("(");
		sb.append(severity);
		sb.append("):");
		sb.append(problemDescription);
		return sb.toString();
	}

	@Override
	public String toString() {
		// Built once and cached, for example "PageValidation.READY(0):null".
		if (asString == null) {
			asString = computeAsString();
		}
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}

}
