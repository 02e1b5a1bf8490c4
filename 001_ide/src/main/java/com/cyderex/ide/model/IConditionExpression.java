/*
 * Describes a generic expression element whose content getTextValue returns as an ITextValue.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionExpression 
extends IMFElement, IWebMLElement, IGenericExpression {

    public static final String QUALIFIED_NAME = "ConditionExpression";
    
    public ITextValue getTextValue();

}
