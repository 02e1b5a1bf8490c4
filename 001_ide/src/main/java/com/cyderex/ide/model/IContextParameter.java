/*
 * Describes a context parameter element whose domain class is stored under the attribute name
 * class.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IContextParameter 
extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "ContextParameter";
    public static final String DOMAIN_CLASS_ATTRIBUTE_NAME = "class";
    
}
