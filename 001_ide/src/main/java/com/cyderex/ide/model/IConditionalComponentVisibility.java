/*
 * Describes the conditional visibility for components, using the condition attribute names
 * declared in IConditionalVisibility.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalComponentVisibility 
extends IMFElement, IConditionalVisibility {

    public static final String QUALIFIED_NAME = "layout:ConditionalComponentVisibility";

}
