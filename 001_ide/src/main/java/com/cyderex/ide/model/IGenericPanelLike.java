package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * A generic page component container.
 * 
 */
public interface IGenericPanelLike extends IMFElement, IPageComponentContainer, IPlaceableElementContainer {

}
