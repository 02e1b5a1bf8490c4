/*
 * Configures the component layout, and its attribute name comes from LayoutType.COMPONENT's
 * attribute qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.layout.LayoutType;

public interface IComponentLayoutConfigurator
extends IMFElement, ILayoutConfigurator {
    
    public static final String COMPONENT_LAYOUT_ATTRIBUTE_NAME = LayoutType.COMPONENT.getAttributeQName().getQualifiedName();

}
