package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * the abstraction for all the possible elements that can be
 * present in a layout
 */
public interface ILayoutItem extends IMFElement, ILayoutElement {
  
}
