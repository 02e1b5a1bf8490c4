/*
 * Lists the validation settings, each with the value stored in the attribute and a display label.
 * The lookups search parallel arrays and map any value or label they do not know to UNDEFINED.
 */
package com.cyderex.ide.model;

import com.google.common.base.Strings;

import org.apache.commons.lang.ArrayUtils;

public enum ValidationAction {
	
	UNDEFINED("", ""),
	
	VALIDATE("validate", "Validate"),
	
	SKIP("skip", "Skip");
	
	public final String attributeValue;
	public final String attributeLabel;

	ValidationAction(final String attributeValue, final String attributeLabel) {
		this.attributeValue = Strings.nullToEmpty(attributeValue);
		this.attributeLabel = Strings.nullToEmpty(attributeLabel);
	}
	
	/**
	 * The arrays must stay in declaration order, because the lookups use an array position as an
	 * index into values().
	 */
	public static final String[] VALUES = new String[] { UNDEFINED.attributeValue, VALIDATE.attributeValue, SKIP.attributeValue };
	public static final String[] LABELS = new String[] { UNDEFINED.attributeLabel, VALIDATE.attributeLabel, SKIP.attributeLabel };
	
	public static final ValidationAction getByValue(final String modeValue) {
		// indexOf gives -1 for unknown or null input, which max turns into 0 (UNDEFINED). For
		// example, "skip" gives index 2, SKIP, while "Skip" gives -1, then 0, UNDEFINED.
		int index = Math.max(ArrayUtils.indexOf(VALUES, modeValue), 0);
		return values()[index];
	}
	
	/**
	 * Matches on labels with the same fallback, so "Skip" gives SKIP here.
	 */
	public static final ValidationAction getByLabel(final String modeLabel) {
		int index = Math.max(ArrayUtils.indexOf(LABELS, modeLabel), 0);
		return values()[index];
	}
	
}
