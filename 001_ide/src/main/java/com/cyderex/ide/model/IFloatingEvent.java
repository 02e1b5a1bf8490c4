package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a generic event loosely coupled to its source and target
 * interaction flow elements through IIFML source and target system events.
 * <p>
 * 
 */
public interface IFloatingEvent extends IMFElement, IGenericEvent, IEvent<IFloatingEventsContainer>, IChainComponent {

	/**
	 * Narrows the return type to IFloatingEventsContainer, matching the IEvent type argument.
	 */
	IFloatingEventsContainer getParentEventContainer();

}
