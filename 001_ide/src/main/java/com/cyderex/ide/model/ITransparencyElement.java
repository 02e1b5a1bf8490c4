package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements which can
 * render and have to be prepared for specific technology flags required to handle transparency on its side
 * 
 *
 */
public interface ITransparencyElement extends IMFElement, IWebMLElement {
	
}
