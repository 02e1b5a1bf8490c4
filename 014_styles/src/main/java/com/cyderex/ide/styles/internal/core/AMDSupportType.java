/*
 * Lists the AMD support modes, each with a stored value and a display label, and looks a mode up
 * by either string. Every lookup falls back to NONE.
 */
package com.cyderex.ide.styles.internal.core;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

public enum AMDSupportType {
	NONE(null, "None"), NATIVE("native", "Native"), MANUAL("manual", "Manual")
	;

	public final String value;
	public final String label;

	AMDSupportType(String value, String label) {
		// Null becomes "", so NONE has the value "" and the label "None".
		this.value = Strings.nullToEmpty(value);
		this.label = Strings.nullToEmpty(label);
	}

	private static final Map<String, AMDSupportType> BY_VALUE;
	private static final Map<String, AMDSupportType> BY_LABEL;
	static {
		Map<String, AMDSupportType> valueMap = Maps.newHashMap();
		Map<String, AMDSupportType> labelMap = Maps.newHashMap();
		// Both maps are filled once from values(), so lookups by value or by label are plain hash
		// gets.
		for (AMDSupportType t : values()) {
			valueMap.put(t.value, t);
			labelMap.put(t.label, t);
		}
		BY_VALUE = Collections.unmodifiableMap(valueMap);
		BY_LABEL = Collections.unmodifiableMap(labelMap);
	}
	
	/**
	 * A null or empty value gives NONE, and so does an unknown value; "manual" gives MANUAL.
	 */
	public static AMDSupportType getAMDSupportType(String value){
		if (Strings.isNullOrEmpty(value))
			return NONE;
		
		final AMDSupportType result = AMDSupportType.getByValue(value);
		if (result != null)
			return result;
		
		return NONE;
	}

	public static AMDSupportType getByValue(String value) {
		final AMDSupportType result = BY_VALUE.get(value);
		if (result != null) {
			return result;
		}
		return NONE;
	}

	public static AMDSupportType getByLabel(String label) {
		final AMDSupportType result = BY_LABEL.get(label);
		if (result != null) {
			return result;
		}
		return NONE;
	}
}
