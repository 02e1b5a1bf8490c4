/*
 * Configures the cell layout, and its attribute name comes from LayoutType.CELL's attribute
 * qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.model.layout.LayoutType;

public interface ICellLayoutConfigurator
extends IMFElement, ILayoutConfigurator {
    
    public static final String CELL_LAYOUT_ATTRIBUTE_NAME = LayoutType.CELL.getAttributeQName().getQualifiedName();

}
