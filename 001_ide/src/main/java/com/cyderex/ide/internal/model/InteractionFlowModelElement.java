/*
 * Abstract base that gives WebMLElement the interaction flow model element interface, with no
 * behavior beyond its forwarding constructor.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IInteractionFlowModelElement;

import org.dom4j.Element;

abstract class InteractionFlowModelElement extends WebMLElement implements IInteractionFlowModelElement {

  public InteractionFlowModelElement(Element elem, String modelId) {
    super(elem, modelId);
  }

}
