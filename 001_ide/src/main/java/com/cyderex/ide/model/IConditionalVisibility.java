/*
 * Serves as the base of the conditional visibility kinds and names the condition and
 * condition-variable settings that each of them inherits.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalVisibility
extends IMFElement, ILayoutElement {

    public static final String CONDITION_ATTRIBUTE_NAME = "condition";
    public static final String CONDITION_VARIABLE_ATTRIBUTE_NAME = "conditionVariable";

}
