package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * class abstraction for the elements (in the layout effect part) that expose
 * an Id to which the decorations are applied
 */
public interface ILayoutDecorationHolder extends IMFElement, IWebMLElement {
}
