/*
 * Types a system event as a floating event that lives in a floating events container and can be
 * the source of navigation and data flows.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a system event.
 * <p>
 * 
 */
public interface IGenericSystemEvent extends IMFElement, IFloatingEvent, ISystemEvent<IFloatingEventsContainer>, ISourceNavigationFlowElement, ISourceDataFlowElement, IIFMLEvent {

	public static final String QUALIFIED_NAME = "GenericSystemEvent";

}
