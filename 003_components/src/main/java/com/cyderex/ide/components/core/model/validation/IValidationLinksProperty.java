/*
 * Validation property type for validation links; markers name its element name and label.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IValidationLinksProperty extends IValidationProperty {
	public interface ElementName extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
