/*
 * Marks an element that holds nested areas, which getAreaList returns as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IAreaContainer extends IMFElement, IWebMLElement {
    
    public List<IArea> getAreaList();

}
