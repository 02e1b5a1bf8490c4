/*
 * Single namespace used for temporary model data such as IValidationRule.Storage; its prefix and
 * URI are fixed constants.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelNamespace;

public enum TempNamespace implements IModelNamespace {
	INSTANCE;

	public String getPrefix() {
		return "temp";
	}

	public String getUri() {
		return "http://www.cyderex.com/2006/Validation/Temp";
	}
}
