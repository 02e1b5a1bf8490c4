/*
 * Validation property type for an XSD type. Its Include markers choose which kinds are offered:
 * complex types, elements and simple types. XsdProviderIdExpr names the provider.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IXsdTypeProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface IncludeComplexTypes extends IModelProperty {

	}

	public interface IncludeElements extends IModelProperty {

	}

	public interface IncludeSimpleTypes extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}

	public interface XsdProviderIdExpr extends IModelProperty {

	}
}
