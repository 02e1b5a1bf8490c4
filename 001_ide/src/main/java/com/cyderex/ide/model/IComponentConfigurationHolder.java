/*
 * Holds the list of component configurations attached to an element, for example an area.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IComponentConfigurationHolder
extends IMFElement, IWebMLElement {
    
    public List<IComponentConfiguration> getComponentConfigurationList();

}
