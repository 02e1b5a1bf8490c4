/*
 * Describes a catching event attached to a boundary-events container that also acts as a boundary
 * element and as a navigation-flow source.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IBoundaryEvent
extends IMFElement, IGenericEvent, ICatchingEvent<IBoundaryEventsContainer<?>>, IBoundaryElement, ISourceNavigationFlowElement {
    
    @Override
    public IBoundaryElementsContainer getParentBoundaryElementsContainer();

    public IBoundaryEventsContainer<?> getParentEventContainer();
    
}
