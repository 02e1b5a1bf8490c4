/*
 * Wraps a BackEvent element, a view element event that reports IBackEvent as its public type. Its
 * target screen is found by reading the id in the target attribute and looking that element up.
 * Outgoing parameter flows are delegated to Flows. The update strategy is the general
 * EventUpdateStrategy, while the post-update strategy is specific to back events; each is a single
 * instance shared by all back events.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.BackEventPostUpdateStrategy;
import com.cyderex.ide.core.operations.EventUpdateStrategy;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IScreen;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.QName;

public final class BackEvent extends ViewElementEvent implements IBackEvent {
	/**
	 * @AllowConstant qname
	 */
	public static final QName QNAME = getQName("BackEvent");
	private static final Class<IBackEvent> PUBLIC_TYPE = IBackEvent.class;
	/**
	 * The same general event strategy class as other events, rather than a BackEvent-specific one;
	 * one instance serves every BackEvent.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new EventUpdateStrategy();
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new BackEventPostUpdateStrategy();

	public BackEvent(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * @AllowFinal
	 */
	@Override
	public final Class<IBackEvent> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final IScreen getTargetScreen() {
		// The id comes from the target attribute. If the element found is not a screen, the cast
		// throws ClassCastException, while a null lookup result passes the cast and is returned as
		// null.
		return (IScreen) getElementById(valueOf("@target"));
	}

	@Override
	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		// The result comes from Flows given this event; no children of this element are selected
		// here.
		return Flows.getOutgoingFlowsPhysically(this);
	}

}
