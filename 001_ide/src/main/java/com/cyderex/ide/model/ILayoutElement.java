package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * abstraction for the elements that can be in the layout
 */
public interface ILayoutElement
    extends IMFElement, IWebMLElement, ILayoutDecorationHolder {
}
