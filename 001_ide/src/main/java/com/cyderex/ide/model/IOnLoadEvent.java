/*
 * Boundary event typed as a system event on a boundary events container, declaring only its
 * qualified name constant.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IOnLoadEvent
  extends
  IMFElement,
  IBoundaryEvent,
  ISystemEvent<IBoundaryEventsContainer<?>>,
  IIFMLEvent {
  String QUALIFIED_NAME = "OnLoadEvent";
}
