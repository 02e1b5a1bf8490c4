/*
 * Defines the layout location for a cell, whose qualified name carries the layout prefix.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ICell extends IMFElement, ILayoutLocation {
    
    public static final String QUALIFIED_NAME = "layout:Cell";

}
