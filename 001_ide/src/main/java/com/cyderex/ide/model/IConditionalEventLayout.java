/*
 * Describes the conditional layout for events, whose own setting is stored under the attribute
 * name eventLayout.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalEventLayout
extends IMFElement, IConditionalLayout {

    public static final String QUALIFIED_NAME = "layout:ConditionalEventLayout";
    public static final String EVENT_LAYOUT_ATTRIBUTE_NAME = "eventLayout";

}
