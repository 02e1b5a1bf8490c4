/*
 * Describes the conditional visibility for attributes, which inherits its condition attribute
 * names from IConditionalVisibility.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalAttributeVisibility
extends IMFElement, IConditionalVisibility {

    public static final String QUALIFIED_NAME = "layout:ConditionalAttributeVisibility";

}
