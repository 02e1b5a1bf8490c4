/*
 * Describes the conditional disabling of events, which adds only a qualified name with the layout
 * prefix.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalEventDisable
extends IMFElement, IConditionalDisable {

    public static final String QUALIFIED_NAME = "layout:ConditionalEventDisable";
    
}
