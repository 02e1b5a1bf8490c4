/*
 * Describes a layout element for one component type that combines frame, component, attribute,
 * field and event layout settings in a single element.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IComponentConfiguration
extends IMFElement, ILayoutElement, IFrameLayoutConfigurator, IComponentLayoutConfigurator, IAttributeLayoutConfigurator, IFieldLayoutConfigurator, IEventLayoutConfigurator {

    public static final String QUALIFIED_NAME = "layout:ComponentConfiguration";
    public static final String COMPONENT_TYPE_ATTRIBUTE_NAME = "componentType";

}
