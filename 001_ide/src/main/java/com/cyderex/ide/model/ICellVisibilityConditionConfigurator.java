/*
 * Configures the visibility condition for cells under an attribute name with the layout prefix.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ICellVisibilityConditionConfigurator 
extends IMFElement, IVisibilityConditionConfigurator {

    public static final String CELL_VISIBILITY_CONDITION_ATTRIBUTE_NAME = "layout:cellVisibilityCondition";
    
}
