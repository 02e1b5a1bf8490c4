package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this element represent an element that is not relative of anything on the model
 * but that configure some parts of layout, like theme
 */
public interface ILayoutStructure extends IMFElement, ILayoutElement {
}
