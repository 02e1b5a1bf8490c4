package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

import java.util.List;

/**
 * Validation property type for enumerations; besides its named settings, it exposes its choices as
 * IEnumItem children.
 */
public interface IEnumProperty extends IValidationProperty {
	public interface AttributeName extends IModelProperty {

	}

	public interface DefaultValue extends IModelProperty {

	}

	public interface EmptyInheritedLabel extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}

	/**
	 * Items of this enumeration, each with its own Label and Value.
	 */
	public List<IEnumItem> getEnumItemList();
}
