package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements which can be sub
 * elements of an {@link ISubEvent}.
 * 
 *
 */
public interface ISubEventElement extends IMFElement, IWebMLElement {
	
}
