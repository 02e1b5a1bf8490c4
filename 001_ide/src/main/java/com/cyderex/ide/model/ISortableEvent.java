package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SortableEvent read-only model} of every
 * <em>IFML Concept</em> that is an <em>Event</em> (or the complete IFML Element) which must be sortable
 * on the a {@link ISortableEventsReference view container}.
 * 
 * <p>
 * It captures the general properties of the IFML Elements which can be used in
 * the definition of events caught in the content of a {@link IViewContainer
 * ViewContainer}.
 * 
 *
 */
public interface ISortableEvent extends IMFElement, IBoundaryEvent {

	/**
	 * Retrieves, if exists, the reference that enable sorting of this event on the parent view container
	 * 
	 * @return the <code>&lt;SortableEventsReference></code> IFML Concept representing the parent, if exists
	 */
	ISortableEventsReference getParentSortableEventsReference();

}
