/*
 * Marks the Trigger model element and adds only its qualified name constant.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ITrigger extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "Trigger";
    
}
