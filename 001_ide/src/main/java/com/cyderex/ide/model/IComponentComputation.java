/*
 * Points at a page component both as a resolved IPageComponent and as its raw id stored under
 * componentId, and names a mode setting.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IComponentComputation 
extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "ComponentComputation";
    public static final String PAGE_COMPONENT_ID_ATTRIBUTE_NAME = "componentId";
    public static final String MODE_ATTRIBUTE_NAME = "mode";
    
    public IPageComponent getPageComponent();
    
    public String getPageComponentId();

}
