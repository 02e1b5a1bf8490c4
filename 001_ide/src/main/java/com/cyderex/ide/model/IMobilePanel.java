package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * element that model a panel in a module of a mobile content
 */
public interface IMobilePanel
    extends IMFElement, IWebMLElement, IGenericPanelLike {

}
