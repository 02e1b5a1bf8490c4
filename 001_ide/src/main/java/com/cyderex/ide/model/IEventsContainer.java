package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * The generic interface represents the elements that contain events.
 * 
 */
public interface IEventsContainer<E extends IEvent<?>> extends IMFElement, IWebMLElement {

	/**
	 * The bag element. getEventList() yields the events typed as E.
	 */
	IEvents getEvents();

	List<E> getEventList();

}
