/*
 * Validation property type for floating-point values; markers name its attribute name, default
 * value and label.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IFloatProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface DefaultValue extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
