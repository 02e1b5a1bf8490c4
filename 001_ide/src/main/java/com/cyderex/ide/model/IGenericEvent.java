package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic event, to which user or system can participate firing it
 * and catching it.
 * <p>
 * 
 */
public interface IGenericEvent extends IMFElement, IWebMLElement, IParameterHolder {

}
