package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Defines a variable with a name and a set of fields.
 * 
 *
 */
public interface IVariable extends IMFElement, IWebMLElement, IGenericExpression {
	
	/**
	 * Unprefixed qualified name of the Variable concept. Note that the page component ID is stored
	 * under the attribute componentId, not pageComponentId, and the value class under type.
	 */
	String QUALIFIED_NAME = "Variable";
	
	/**
	 * Store the {@link IWebMLView#getId() view component id} of the unit whose elaboration is responsible of the
	 * data model value filling.
	 */
	String PAGE_COMPONENT_ID_ATTRIBUTE_NAME = "componentId";
	
	/**
	 * The name of the XML Attribute in every IFML concepts implementing {@link IVariable} which stores the type of the
	 * class of the value.
	 */
	public static final String TYPE_ATTRIBUTE_NAME = "type";

	/**
	 * Returns the {@link #PAGE_COMPONENT_ID_ATTRIBUTE_NAME id of the page component} referenced by this variable.
	 */
	String getPageComponentId();

	/**
	 * Returns the page component referenced by this variable.
	 */
	IPageComponent getPageComponent();

}
