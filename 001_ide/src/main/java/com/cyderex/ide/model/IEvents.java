package com.cyderex.ide.model;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Represents the element representing the list of events in an event container.
 * <p>
 * 
 */
public interface IEvents extends IMFElement, IWebMLElement, IBag {

	/**
	 * Bag element grouping a container's events, reached through IEventsContainer.getEvents().
	 */
	public static final String QUALIFIED_NAME = "Events";

	List<IEvent<?>> getEventList();

}
