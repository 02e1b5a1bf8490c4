package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic element that can be or is entrance point.
 * 
 */
public interface IEntranceElement extends IMFElement, IWebMLElement {

}
