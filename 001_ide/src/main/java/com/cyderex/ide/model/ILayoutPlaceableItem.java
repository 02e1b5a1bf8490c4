package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this interface model an element that can have a grid position
 */
public interface ILayoutPlaceableItem extends IMFElement, ILayoutItem {
}
