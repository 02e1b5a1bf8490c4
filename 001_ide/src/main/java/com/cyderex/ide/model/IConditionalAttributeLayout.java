/*
 * Describes the conditional layout for attributes, whose own setting is stored under the attribute
 * name attributeLayout.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalAttributeLayout
extends IMFElement, IConditionalLayout {

    public static final String QUALIFIED_NAME = "layout:ConditionalAttributeLayout";
    public static final String ATTRIBUTE_LAYOUT_ATTRIBUTE_NAME = "attributeLayout";

}
