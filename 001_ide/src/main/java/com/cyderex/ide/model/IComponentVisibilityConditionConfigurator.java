/*
 * Configures the visibility condition for components under an attribute name with the layout
 * prefix.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IComponentVisibilityConditionConfigurator 
extends IMFElement, IVisibilityConditionConfigurator {

    public static final String COMPONENT_VISIBILITY_CONDITION_ATTRIBUTE_NAME = "layout:componentVisibilityCondition";
    
}
