/*
 * Validation property type for a selection expression; markers name its attribute name and label.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface ISelectionExpressionProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
