package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents an event contained in an event container.
 * <p>
 * 
 */
public interface IEvent<EC extends IEventsContainer<?>> extends IMFElement, IGenericEvent, IInteractionFlowElement {

	/**
	 * Typed by EC, so each event kind returns its own container type.
	 */
	EC getParentEventContainer();

}
