/*
 * Validation property type for a companion; its markers name only its attribute name and label.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface ICompanionProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
