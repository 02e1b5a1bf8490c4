/*
 * Describes one BPM resource element, which can also reference running profiles.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IBPMResource 
extends IMFElement, IWebMLElement, IRunningProfilesReference {
    
    public static final String QUALIFIED_NAME = "BPMResource";

}
