/*
 * Abstract base that adds the interaction flow interface to ParameterFlow; its constructor only
 * forwards to the superclass.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IInteractionFlow;

import org.dom4j.Element;

abstract class InteractionFlow extends ParameterFlow implements IInteractionFlow {

  public InteractionFlow(Element elem, String modelId) {
    super(elem, modelId);
  }

}
