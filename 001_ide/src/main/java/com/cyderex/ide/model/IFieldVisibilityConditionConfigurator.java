/*
 * Declares the attribute names, in the layout namespace, for the visibility condition and the
 * disable condition of fields.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents an element holding information about conditional layout.
 * 
 */
public interface IFieldVisibilityConditionConfigurator extends IMFElement, IVisibilityConditionConfigurator {

	public static final String FIELD_VISIBILITY_CONDITION_ATTRIBUTE_NAME = "layout:fieldVisibilityCondition";
	public static final String FIELD_DISABLE_CONDITION_ATTRIBUTE_NAME = "layout:fieldDisableCondition";

}
