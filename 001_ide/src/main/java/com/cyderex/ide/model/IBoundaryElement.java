/*
 * Describes a parameter-holding element that can report the boundary elements container it belongs
 * to.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IBoundaryElement 
extends IMFElement, IParameterHolder {
    
    public IBoundaryElementsContainer getParentBoundaryElementsContainer();

}
