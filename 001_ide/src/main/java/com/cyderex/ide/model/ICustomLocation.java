/*
 * Describes a custom layout location that sits inside a custom location container and has a
 * customizeContent setting.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ICustomLocation
extends IMFElement, ILayoutLocation {

    public static final String QUALIFIED_NAME = "layout:CustomLocation";
    public static final String CUSTOMIZE_CONTENT_ATTRIBUTE_NAME = "customizeContent";

    /**
     * This is a deprecated override, and getParentCustomLocationContainer returns the owner with
     * its specific type.
     */
    @Override
    @Deprecated
    public IMFElement getParentElement();
    
    public ICustomLocationContainer getParentCustomLocationContainer();
    
}
