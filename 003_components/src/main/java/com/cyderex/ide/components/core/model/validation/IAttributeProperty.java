/*
 * Validation property type for a single attribute; its nested IModelProperty markers name settings
 * such as ClassIdExpr and IncludeDerived.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IAttributeProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface ClassIdExpr extends IModelProperty {

	}

	public interface IncludeDerived extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
