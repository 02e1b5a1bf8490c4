/*
 * Static holder of the fixed type-name lists for context parameters and variables; the private
 * constructor prevents instances.
 */
package com.cyderex.ide.ui.properties;

public class GeneralPropertyHelper {
	private static final String[] CTX_PARAM_TYPES = { "blob", "boolean", "class", "date", "decimal", "float",
			"integer", "password",
			"string", "text", "time", "timestamp", "url" };

	/**
	 * Unlike the context parameter list, this one starts with an empty entry ahead of the type
	 * names.
	 */
	private static final String[] VARIABLE_TYPES = { "", "blob", "boolean", "date", "decimal", "float", "integer",
			"string", "time", "timestamp" };

	private GeneralPropertyHelper() {
	}

	public static final String[] getContextParameterTypes() {
		return CTX_PARAM_TYPES;
	}

	public static final String[] getVariablesTypes() {
		return VARIABLE_TYPES;
	}

}
