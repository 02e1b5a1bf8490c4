/*
 * Holds boundary elements, and the wildcard list type lets subtypes return lists of more specific
 * element kinds.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IBoundaryElementsContainer 
extends IMFElement, IParameterHolder {
    
    public List<? extends IBoundaryElement> getBoundaryElementList();

}
