/*
 * Wraps a dom4j OnSelectEvent element of the model named by modelId as an IOnSelectEvent. It hands
 * the model framework shared update and post-update strategies and its public type. Outgoing
 * parameter flows are worked out by Flows from where the element sits in the document. The parent
 * sortable reference is the parent event container, narrowed to ISortableEventsReference.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.EventUpdateStrategy;
import com.cyderex.ide.core.operations.OnSelectEventPostUpdateStrategy;
import com.cyderex.ide.model.IBoundaryEventsContainer;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISortableEventsReference;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.QName;

public final class OnSelectEvent extends ViewValidatingEvent implements
		IOnSelectEvent {

	/**
	 * Qualified XML name of the element this class wraps, built from the local name
	 * "OnSelectEvent".
	 */
	public static final QName QNAME = getQName("OnSelectEvent");

	private static final Class<IOnSelectEvent> PUBLIC_TYPE = IOnSelectEvent.class;

	/**
	 * A single strategy instance is shared by every OnSelectEvent, and the getters return that
	 * instance instead of creating a new one each call.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new EventUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new OnSelectEventPostUpdateStrategy();

	public OnSelectEvent(Element element, String modelId) {
		super(element, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IOnSelectEvent> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		return Flows.getOutgoingFlowsPhysically(this);
	}

	@Override
	public final ISortableEventsReference getParentSortableEventsReference() {
		IBoundaryEventsContainer<?> container = getParentEventContainer();
		// Yields null both when there is no parent container and when the container cannot sort
		// events; instanceof is false for null, so no separate null check is needed.
		return container instanceof ISortableEventsReference ? (ISortableEventsReference) container
				: null;
	}
}
