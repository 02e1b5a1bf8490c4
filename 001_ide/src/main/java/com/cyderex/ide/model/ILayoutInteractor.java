package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this class define an element that is in the layout
 * E represent the type of the pointed WebML element
  */
public interface ILayoutInteractor< E extends IWebMLElement >
  extends IMFElement, ILayoutPlaceableItem {
  String getReferenceValue();
  String getReferenceAttributeName();
  IInteractionFlowElement getOwnerInteractionFlowElement();
  /**
   * Typed referenced element; E is IViewComponent for layout components and IModule for layout
   * modules.
   */
  E getReferenceElement();
}
