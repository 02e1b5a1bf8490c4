package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML Elements which can be sub
 * elements of an {@link IPluginComponent}.
 * 
 *
 */
public interface IUnitSubElement extends IMFElement, IWebMLElement {
    
}
