package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

/**
 * Validation property type for several attributes; like IAttributeProperty it has ClassIdExpr and
 * IncludeDerived markers, and it adds EnabledImportExtraAttributes.
 */
public interface IAttributesProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface ClassIdExpr extends IModelProperty {

	}

	public interface EnabledImportExtraAttributes extends IModelProperty {

	}

	public interface IncludeDerived extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
