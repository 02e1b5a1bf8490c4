/*
 * Marker type for containers of placeable elements, with no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPlaceableElementContainer extends IMFElement, IWebMLElement {

}
