/*
 * Describes a panel-like element that holds its custom locations and returns them as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface ICustomLocationContainer
extends IMFElement, IWebMLElement, IGenericPanelLike {

    public List<ICustomLocation> getCustomLocationList();
    
}
