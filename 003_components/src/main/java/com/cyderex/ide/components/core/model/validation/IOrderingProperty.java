/*
 * Validation property type for an ordering; markers name its attribute name, label and an
 * ElementsExpr expression.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IOrderingProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface ElementsExpr extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
