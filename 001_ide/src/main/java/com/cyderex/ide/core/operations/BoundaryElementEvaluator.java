/*
 * Scores a boundary element by the first kind of user-made content it carries, so the caller can
 * tell whether it can be removed. Flow checks are optional; properties, a custom name and the pin
 * flag follow in fixed priority order.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IPortDefinitionReference;
import com.cyderex.ide.model.ISourceParameterFlowElement;
import com.cyderex.ide.model.ITargetParameterFlowElement;

import javax.annotation.Nonnull;

/**
 * Evaluates how useful an IBoundaryElement is.
 */
public final class BoundaryElementEvaluator {

  /**
   * Weights only rank the levels; a check returns the single highest level that applies and never
   * adds levels together.
   */
  enum Value {
    HAS_OUTGOING_FLOWS(2000),
    HAS_INCOMING_FLOWS(1000),
    HAS_CUSTOM_PROPERTIES(100),
    HAS_A_CUSTOM_NAME(10),
    IS_PINNED(1),
    NONE(0);

    public final int asInteger;

    Value(int asInteger) {
      this.asInteger = asInteger;
    }
  }

  private BoundaryElementEvaluator() {}

  /**
   * With testFlows false, an element that has only flows scores as if the flows were absent.
   */
  static Value evaluateBoundaryElementUsefulness(@Nonnull IBoundaryElement boundaryElement, boolean testFlows) {
    if (testFlows) {
      if (boundaryElement instanceof ISourceParameterFlowElement) {
        if (!((ISourceParameterFlowElement) boundaryElement).getOutgoingParameterFlowList().isEmpty()) {
          return Value.HAS_OUTGOING_FLOWS;
        }
      }
      if (boundaryElement instanceof ITargetParameterFlowElement) {
        if (!((ITargetParameterFlowElement) boundaryElement).getIncomingParameterFlowList().isEmpty()) {
          return Value.HAS_INCOMING_FLOWS;
        }
      }
    }
    if (!boundaryElement.getPropertyList().isEmpty()) {
      return Value.HAS_CUSTOM_PROPERTIES;
    } else if (boundaryElement instanceof IPortDefinitionReference && !Strings.isNullOrEmpty(boundaryElement.valueOf("@name"))) {
      return Value.HAS_A_CUSTOM_NAME;
    } else if ("true".equals(boundaryElement.valueOf('@' + ElementPinState.PIN.getAttributeName()))) {
      return Value.IS_PINNED;
    }
    return Value.NONE;
    
  }

  /**
   * True only for NONE, since every other level has a positive weight.
   */
  static boolean isUseless(@Nonnull IBoundaryElement boundaryElement, boolean testFlows) {
    if (evaluateBoundaryElementUsefulness(boundaryElement, testFlows).asInteger <= 0) {
      return true;
    }
    return false;
  }

}
