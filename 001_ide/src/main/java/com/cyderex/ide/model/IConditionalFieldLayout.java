/*
 * Describes the conditional layout for fields, whose own setting is stored under the attribute
 * name fieldLayout.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalFieldLayout
extends IMFElement, IConditionalLayout {

    public static final String QUALIFIED_NAME = "layout:ConditionalFieldLayout";
    public static final String FIELD_LAYOUT_ATTRIBUTE_NAME = "fieldLayout";

}
