/*
 * Three computation modes, each with an attribute value and a display label, both turned from null
 * into empty strings. VALUES and LABELS list them in declaration order, so index i matches
 * values()[i]. Both lookups fall back to UNDEFINED.
 */
package com.cyderex.ide.model;

import com.google.common.base.Strings;

import org.apache.commons.lang.ArrayUtils;

public enum ComputationMode {

	UNDEFINED("", ""), EXECUTE("execute", "Execute"), SKIP("skip", "Skip");

	public final String attributeValue;
	public final String attributeLabel;

	private ComputationMode(String v, String l) {
		this.attributeValue = Strings.nullToEmpty(v);
		this.attributeLabel = Strings.nullToEmpty(l);
	}
	
	public static final String VALUES[] = new String[] {
		ComputationMode.UNDEFINED.attributeValue,
		ComputationMode.EXECUTE.attributeValue,
		ComputationMode.SKIP.attributeValue
	};
	public static final String LABELS[] = new String[] {
		ComputationMode.UNDEFINED.attributeLabel,
		ComputationMode.EXECUTE.attributeLabel,
		ComputationMode.SKIP.attributeLabel
	};
	
	public static final ComputationMode getByValue(String v) {
		// An unmatched value gives index -1, which is clamped to 0, UNDEFINED; e.g. "skip" gives
		// 2, SKIP, while "Skip" matches no value and gives UNDEFINED.
		int i = Math.max(ArrayUtils.indexOf(ComputationMode.VALUES, v), 0);
		return ComputationMode.values()[i];
	}
	public static final ComputationMode getByLabel(String v) {
		int i = Math.max(ArrayUtils.indexOf(ComputationMode.LABELS, v), 0);
		return ComputationMode.values()[i];
	}

}
