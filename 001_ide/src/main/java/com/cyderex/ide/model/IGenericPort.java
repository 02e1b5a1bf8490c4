package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic port, completed by a set of parameters.
 * <p>
 * 
 */
public interface IGenericPort extends IMFElement, IWebMLElement, IParameterHolder {

}
