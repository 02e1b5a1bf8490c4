/*
 * Configures the attribute layout, and its attribute name comes from LayoutType.ATTRIBUTE's
 * attribute qualified name rather than from a literal.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.layout.LayoutType;

public interface IAttributeLayoutConfigurator
extends IMFElement, ILayoutConfigurator {
    
    public static final String ATTRIBUTE_LAYOUT_ATTRIBUTE_NAME = LayoutType.ATTRIBUTE.getAttributeQName().getQualifiedName();

}
