/*
 * Validation property type for a file; its markers name settings such as DefaultValue and
 * Extension.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IFileProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface DefaultValue extends IModelProperty {

	}

	public interface Extension extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
