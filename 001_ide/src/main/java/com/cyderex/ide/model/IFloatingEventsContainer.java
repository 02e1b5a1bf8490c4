package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Represents the element hosting the events visible for all modules in the
 * application.
 * <p>
 * 
 */
public interface IFloatingEventsContainer extends IMFElement, IWebMLElement, IEventsContainer<IFloatingEvent> {

	/**
	 * Redeclared so the list is typed as IFloatingEvent without casting.
	 */
	@Override
	List<IFloatingEvent> getEventList();

}
