/*
 * Defines the custom link propagations element, which adds only its qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ICustomLinkPropagations
extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "CustomLinkPropagations";

}
