package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * <p>
 * class modeling the elements that can have layout events
 */
public interface ILayoutEventContainer extends IMFElement, IWebMLElement {
  /**
      * @return not null list of LayoutEvent
      */
  List<ILayoutEvent> getLayoutEventList();
  
}
