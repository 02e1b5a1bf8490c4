/*
 * Declares two empty property types, attribute name and label, for field validation.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IFieldProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {
	}

	public interface Label extends IModelProperty {
	}
}
