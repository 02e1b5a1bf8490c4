package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of any IFML Elements which can host
 * {@link ISubEvent sub events} in its composition definition.
 * 
 *
 */
public interface ISubEventsContainer extends IMFElement, IWebMLElement {

	/**
	 * Returns the sub events hosted in this element's composition definition.
	 */
	List<ISubEvent> getSubEventList();
	
}
