/*
 * Element that points to another sub-element by its ElementName; the pointed-to ISubElement is
 * resolved through Components.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.ide.components.internal.core.Components;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;

public interface ISubElementReference extends IValidationElement {
	public interface ElementName extends IModelProperty {

	}

	public String getElementName();

	/**
	 * Resolves the ISubElement named by getElementName.
	 */
	@CustomMethod(Components.class)
	public ISubElement getReferencedSubElement();
}
