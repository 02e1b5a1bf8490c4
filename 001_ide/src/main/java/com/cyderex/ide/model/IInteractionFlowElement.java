/*
 * Joins the model-element, interaction-flow and parameter-holder roles into one type without
 * adding members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IInteractionFlowElement
  extends IMFElement, IInteractionFlowModelElement, IParameterHolder {}
