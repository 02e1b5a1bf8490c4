/*
 * Holds an element's condition expressions, which getConditionExpressionList returns as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IConditionExpressionHolder 
extends IMFElement, IWebMLElement {
    
    public List<IConditionExpression> getConditionExpressionList();
    
}
