/*
 * Defines the bundle key model element, which adds only its qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IBundleKey extends IMFElement, IWebMLElement {

    public static final String QUALIFIED_NAME = "BundleKey";
    
}
