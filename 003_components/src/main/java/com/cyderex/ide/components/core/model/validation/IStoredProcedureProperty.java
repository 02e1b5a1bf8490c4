/*
 * Validation property type for a stored procedure; its markers include DatabaseIdExpr, naming the
 * database it belongs to.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IStoredProcedureProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface DatabaseIdExpr extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}
}
