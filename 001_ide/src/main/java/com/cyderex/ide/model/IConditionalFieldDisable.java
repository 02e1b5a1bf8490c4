/*
 * Describes the conditional disabling of fields, which adds only a qualified name with the layout
 * prefix.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalFieldDisable
extends IMFElement, IConditionalDisable {

    public static final String QUALIFIED_NAME = "layout:ConditionalFieldDisable";
    
}
