/*
 * Describes a floating system event that can be the source of navigation and data flows, exposes
 * its own parameter list, and is what a jump event's getLandingEvent returns.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface ILandingEvent
  extends
    IMFElement,
    IFloatingEvent,
    ISystemEvent<IFloatingEventsContainer>,
    IProtectedElement,
    ISourceNavigationFlowElement,
    ISourceDataFlowElement,
    IIFMLEvent {
  String QUALIFIED_NAME = "LandingEvent";
  List<ILandingEventParameter> getLandingEventParameterList();
}
