/*
 * Wraps a dom4j LandingEvent element as a model node, exposing its nested LandingEventParameter
 * and NavigationFlow elements, its protected flag and its outgoing parameter flows. The update and
 * post-update strategies are static instances, so every LandingEvent hands the update machinery
 * the same two objects. Outgoing parameter flows are not read from child elements. Flows computes
 * them from this event instead.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.LandingEventPostUpdateStrategy;
import com.cyderex.ide.core.operations.LandingEventUpdateStrategy;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.ILandingEventParameter;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class LandingEvent extends FloatingEvent implements ILandingEvent {

	/**
	 * Qualified name for the "LandingEvent" tag, built through the inherited getQName.
	 */
	public static final QName QNAME = getQName("LandingEvent");
	private static final Class<ILandingEvent> PUBLIC_TYPE = ILandingEvent.class;
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new LandingEventUpdateStrategy();
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new LandingEventPostUpdateStrategy();

	public LandingEvent(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<ILandingEvent> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final List<ILandingEventParameter> getLandingEventParameterList() {
		return selectElements("LandingEventParameter", null);
	}

	public final boolean isProtected() {
		// Only the exact, case-sensitive string "true" counts as protected; a missing attribute,
		// "TRUE" or any other text yields false.
		return "true".equals(valueOf("@protected"));
	}

	public final List<INavigationFlow> getOutgoingNavigationFlowList() {
		// Navigation flows are read from nested NavigationFlow elements, while parameter flows
		// below come from Flows.
		return selectElements("NavigationFlow", null);
	}

	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		// Delegates to Flows with this element, so the result follows whatever Flows derives
		// rather than a fixed child tag.
		return Flows.getOutgoingFlowsPhysically(this);
	}
}
