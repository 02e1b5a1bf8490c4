package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * Validation property type for a domain class; its markers name settings including IncludeDerived
 * and Removable.
 */
public interface IDomainClassProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface IncludeDerived extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}

	public interface Removable extends IModelProperty {

	}
}
