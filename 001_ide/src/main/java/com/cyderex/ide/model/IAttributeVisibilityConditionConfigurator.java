/*
 * Configures the visibility condition for attributes, which is stored under an attribute name with
 * the layout prefix.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IAttributeVisibilityConditionConfigurator 
extends IMFElement, IVisibilityConditionConfigurator {

    public static final String ATTRIBUTE_VISIBILITY_CONDITION_ATTRIBUTE_NAME = "layout:attributeVisibilityCondition";
    
}
