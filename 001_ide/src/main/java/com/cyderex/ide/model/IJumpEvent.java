/*
 * Describes a floating jump event, typed as a throwing event on the floating events container,
 * that can be the target of navigation and data flows and links to a landing event and its
 * back-parameters.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IJumpEvent
  extends
    IMFElement,
    IFloatingEvent,
    IThrowingEvent<IFloatingEventsContainer>,
    ICustomURLNameElement,
    IHomeViewElement,
    IProtectedElement,
    ISecureElement,
    ILandmarkElement,
    IDefaultElement,
    ITargetNavigationFlowElement,
    ITargetDataFlowElement,
    IIFMLEvent {
  String QUALIFIED_NAME = "JumpEvent";
  String BACKWARD_ATTRIBUTE_NAME = "backward";
  String TARGET_EVENT_ATTRIBUTE_NAME = "target";
  String BACK_TARGET_EVENT_ATTRIBUTE_NAME = "backTarget";
  /**
   * Forward and backward are two separate queries, and no statement here makes one the negation of
   * the other.
   */
  boolean isForward();
  boolean isBackward();
  ILandingEvent getLandingEvent();
  List<IJumpBackEventParameter> getJumpBackEventParameterList();
}
