/*
 * Describes a container element that groups the BPM resources returned by getBPMResourceList.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IBPMResources 
extends IMFElement, IWebMLElement {
    
    public static final String QUALIFIED_NAME = "BPMResources";
    
    public List<IBPMResource> getBPMResourceList();

}
