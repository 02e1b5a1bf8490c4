/*
 * One selectable item of an IEnumProperty, named by its Label and Value markers.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.mf.core.IModelProperty;

public interface IEnumItem extends IValidationElement {
	public interface Label extends IModelProperty {

	}

	public interface Value extends IModelProperty {

	}
}
