/*
 * Defines the column element, which has a temp-prefixed qualified name and no other members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IColumn extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "temp:Column";

}
