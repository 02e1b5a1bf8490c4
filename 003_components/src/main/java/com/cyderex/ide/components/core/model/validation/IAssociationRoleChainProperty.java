/*
 * Validation property type for an association role chain; its empty nested IModelProperty
 * interfaces name its settings, including the SourceEntityIdExpr and TargetEntityIdExpr
 * expressions.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IAssociationRoleChainProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}

	public interface Removable extends IModelProperty {

	}

	public interface SourceEntityIdExpr extends IModelProperty {

	}

	public interface TargetEntityIdExpr extends IModelProperty {

	}
}
