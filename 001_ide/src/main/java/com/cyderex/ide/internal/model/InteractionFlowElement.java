/*
 * Abstract base that joins InteractionFlowModelElement with the interaction flow element interface
 * and adds nothing beyond forwarding its constructor.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IInteractionFlowElement;

import org.dom4j.Element;

abstract class InteractionFlowElement extends InteractionFlowModelElement implements IInteractionFlowElement {

  public InteractionFlowElement(Element elem, String modelId) {
    super(elem, modelId);
  }

}
