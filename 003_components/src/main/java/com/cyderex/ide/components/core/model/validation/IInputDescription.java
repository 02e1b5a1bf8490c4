/*
 * Validation element type for an input description; it has a single Name marker.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IInputDescription extends IValidationElement {
	public interface Name extends IModelProperty {

	}
}
