/*
 * Validation property type for text content; its markers include ContentType and CanMoveToFile.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface ITextProperty extends IValidationProperty {
	public interface CanMoveToFile extends IModelProperty {

	}

	public interface ContentType extends IModelProperty {

	}

	public interface DefaultValue extends IModelProperty {

	}

	public interface ElementName extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
