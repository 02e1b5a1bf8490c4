/*
 * Describes the conditional visibility for fields, whose condition names come from
 * IConditionalVisibility.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalFieldVisibility
extends IMFElement, IConditionalVisibility {

    public static final String QUALIFIED_NAME = "layout:ConditionalFieldVisibility";

}
