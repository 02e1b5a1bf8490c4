/*
 * Groups memberless interfaces extending IModelProperty under the entity property type, so each
 * property is told apart only by its type.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IEntityProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {
	}

	public interface IncludeDerived extends IModelProperty {
	}

	public interface Label extends IModelProperty {
	}

	public interface Removable extends IModelProperty {
	}
}
