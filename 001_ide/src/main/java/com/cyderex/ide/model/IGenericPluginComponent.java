package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic component of a plugin.
 * 
 */
public interface IGenericPluginComponent extends IMFElement, IWebMLElement {

}
