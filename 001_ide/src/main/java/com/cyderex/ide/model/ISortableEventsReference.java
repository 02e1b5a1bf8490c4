package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SortableEventsReference read-only model} of the
 * <code>&lt;SortableEventsReference></code> <em>IFML Concept</em>.
 * <p>
 * It allows to sort instances of {@link ISortableEvent} inside the definition of a special {@link IViewContainer
 * ViewContainer}
 * 
 *
 */
public interface ISortableEventsReference extends IMFElement, IWebMLElement, IBoundaryEventsContainer<IBoundaryEvent>{

	/**
	 * The name of the XML Attribute in the <code>&lt;SortableEventsReference></code> <em>IFML Concept</em> storing
	 * the order of the {@link ISortableEvent} children
	 * 
	 */
	public static final String EVENT_ORDER_ATTRIBUTE_NAME = "eventOrder";

}
