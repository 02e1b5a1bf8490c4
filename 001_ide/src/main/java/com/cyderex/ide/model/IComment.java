/*
 * Defines the comment element in the model, which adds only its qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IComment 
extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "Comment";

}
