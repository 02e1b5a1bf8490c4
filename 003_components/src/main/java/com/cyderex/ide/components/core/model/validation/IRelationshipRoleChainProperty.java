/*
 * Declares empty IModelProperty subtypes for a relationship role chain, with separate source and
 * target entity id expressions, each distinguished only by its type.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IRelationshipRoleChainProperty extends IValidationProperty {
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
