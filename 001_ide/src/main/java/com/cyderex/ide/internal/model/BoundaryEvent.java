/*
 * Base for events that sit inside an Events element, which in turn sits inside a boundary
 * container. Both parent getters therefore climb two levels of the element tree. Outgoing
 * navigation flows are read as NavigationFlow children of the event itself.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.INavigationFlow;

import java.util.List;

import org.dom4j.Element;

abstract class BoundaryEvent extends GenericEvent implements IBoundaryEvent {
	public BoundaryEvent(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public IBoundaryElementsContainer getParentBoundaryElementsContainer() {
		// The direct parent is the Events level, so the container is the grandparent. A missing
		// parent at either level gives null instead of a cast.
		IMFElement parent = this.getParentElement();
		if (parent != null) {
			parent = parent.getParentElement();
			return parent != null ? (IBoundaryElementsContainer) parent : null;
		} else {
			return null;
		}
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final IBoundaryEventsContainer<?> getParentEventContainer() {
		// Unlike the method above, this casts the parent to IEvents first, so a parent of another
		// type throws ClassCastException.
		IEvents parent = (IEvents) getParentElement();
		return parent == null ? null : (IBoundaryEventsContainer<?>) parent
				.getParentElement();
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final List<INavigationFlow> getOutgoingNavigationFlowList() {
		return selectElements("NavigationFlow", null);
	}
}
