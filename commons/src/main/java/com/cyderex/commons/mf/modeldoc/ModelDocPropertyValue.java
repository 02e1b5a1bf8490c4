package com.cyderex.commons.mf.modeldoc;

/**
 * The value of a documented property: its text and the (CSS) class it is shown with.
 */
public class ModelDocPropertyValue {

	public static final ModelDocPropertyValue EMPTY = new ModelDocPropertyValue("");

	public final String value;
	public final String className;

	public ModelDocPropertyValue(String value) {
		this(value, null);
	}

	public ModelDocPropertyValue(String value, String className) {
		this.value = value != null ? value : "";
		this.className = className;
	}

	public String getValue() {
		return value;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public String toString() {
		return value;
	}
}
