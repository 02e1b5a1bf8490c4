/*
 * Validation property type for a list; markers name its attribute name, element name and label.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IListProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface ElementName extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
