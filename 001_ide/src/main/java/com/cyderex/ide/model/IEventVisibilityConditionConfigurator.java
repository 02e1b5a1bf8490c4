/*
 * Declares the attribute names, in the layout namespace, for the visibility condition and the
 * disable condition of events.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents an element holding information about conditional layout.
 * 
 */
public interface IEventVisibilityConditionConfigurator extends IMFElement, IVisibilityConditionConfigurator {

	public static final String EVENT_VISIBILITY_CONDITION_ATTRIBUTE_NAME = "layout:eventVisibilityCondition";
	public static final String EVENT_DISABLE_CONDITION_ATTRIBUTE_NAME = "layout:eventDisableCondition";

}
