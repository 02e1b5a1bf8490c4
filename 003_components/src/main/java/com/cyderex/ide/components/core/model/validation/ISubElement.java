/*
 * Nested container inside a validation rule, itself able to hold properties and further
 * sub-elements. MaxCard takes either ONE ("1") or MANY ("many"). Sub-element references resolve
 * through methods marked with Components.
 */
package com.cyderex.ide.components.core.model.validation;

import com.cyderex.ide.components.internal.core.Components;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;

import java.util.List;

public interface ISubElement extends IValidationContainer {
	public interface ElementName extends IModelProperty {

	}

	/**
	 * The two constants are the allowed cardinality values, stored as text.
	 */
	public interface MaxCard extends IModelProperty {
		public String ONE = "1";

		public String MANY = "many";
	}

	public String getElementName();

	/**
	 * Looks up a reference by sub-element name, handled through Components like the other custom
	 * methods.
	 */
	@CustomMethod(Components.class)
	public ISubElementReference getSubElementReference(String subElementName);

	@CustomMethod(Components.class)
	public List<ISubElementReference> getSubElementReferenceList();
}
