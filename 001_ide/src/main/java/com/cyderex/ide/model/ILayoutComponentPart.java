package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this element represent a stub component pointing to an element
 * in the interaction flow model that allow you to connect the component
 * to a physical location of a page model
 */
public interface ILayoutComponentPart extends IMFElement, ILayoutPlaceableItem {
  /**
   * Raw reference value, together with the name of the attribute it is read from.
   */
  String getReferenceValue();
  String getReferenceAttributeName();
  /**
   * returns the reference IE of IFE in which this element refers to
   * @return IE reference element or null
   */
  IViewElement getInteractionElement();
  
  /**
   * Id form of the interaction element reference; the resolved element may be null.
   */
  String getInteractionElementId();
}
