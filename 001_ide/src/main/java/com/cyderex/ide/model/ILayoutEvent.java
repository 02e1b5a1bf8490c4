package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this element represent in a layout a reference to an event in the IFE
 * and also gives the information of the eventual pointed component
 */
public interface ILayoutEvent
  extends
  IMFElement,
  IWebMLElement,
  ILayoutComponentPart,
  IEventVisibilityConditionConfigurator,
  IEventLayoutConfigurator {
  String QUALIFIED_NAME = "layout:Event";
  /**
   * Attribute holding the referenced event, which getReferenceEvent returns as an IBoundaryEvent.
   */
  String EVENT_REF_ATTRIBUTE_NAME = "event";
  /**
   * Attribute for the event type, which getEventType returns as a plain string.
   */
  String EVENT_TYPE_ATTRIBUTE_NAME = "eventType";
  
  /**
   * returns the reference event to the event on IFE
   * @return boundary event
   */
  IBoundaryEvent getReferenceEvent();
  
  String getEventType();
  
  boolean isRoaming();
}
