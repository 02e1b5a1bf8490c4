/*
 * Describes a cookie storage provider element, which redeclares the inherited getPropertyList to
 * return a list of IProperty.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface ICookieStorageProvider 
extends IMFElement, IWebMLElement {

    public static final String QUALIFIED_NAME = "CookieStorageProvider";

    @Override
    public List<IProperty> getPropertyList();
    
}
