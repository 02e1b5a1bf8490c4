/*
 * Validation property type for an XSD provider; markers name its attribute name and label.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IXsdProviderProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
