/*
 * Marker type for elements that hold parameters; it adds no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IParameterHolder extends IMFElement, IWebMLElement {

}
