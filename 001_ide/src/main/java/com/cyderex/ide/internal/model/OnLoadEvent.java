/*
 * Model element for an event raised when a page loads. Its update and post-update strategies live
 * in static fields, so every instance returns the same two objects. It reports its outgoing
 * parameter flows by delegating to Flows.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.EventUpdateStrategy;
import com.cyderex.ide.core.operations.OnLoadEventPostUpdateStrategy;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * <p>
 * Event triggered when a page is loaded
 * </p>
 */
public final class OnLoadEvent extends BoundaryEvent implements IOnLoadEvent {
	/**
	 * The <i>MF definition</i> element qualified name.
	 */
	public static final QName QNAME = getQName("OnLoadEvent");

	private static final Class<IOnLoadEvent> PUBLIC_TYPE = IOnLoadEvent.class;

	public OnLoadEvent(Element elem, String id) {
		super(elem, id);
	}

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new EventUpdateStrategy();

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return OnLoadEvent.UPDATE_STRATEGY;
	}

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new OnLoadEventPostUpdateStrategy();

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return OnLoadEvent.POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IOnLoadEvent> getPublicType() {
		return OnLoadEvent.PUBLIC_TYPE;
	}

	@Override
	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		// Uses the outgoing flows that Flows computes physically for this element instead of
		// keeping a list of its own.
		return Flows.getOutgoingFlowsPhysically(this);
	}
}
