/*
 * Floating system event bound to the GenericSystemEvent qualified name, with IGenericSystemEvent
 * as its public type. All instances share one update strategy and one post-update strategy.
 * Outgoing flows are exposed in two ways: navigation flows are selected as NavigationFlow
 * children, and parameter flows are computed by the Flows helper from this event.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.GenericSystemEventPostUpdateStrategy;
import com.cyderex.ide.core.operations.GenericSystemEventUpdateStrategy;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class GenericSystemEvent extends FloatingEvent implements IGenericSystemEvent {

    public static final QName QNAME = getQName("GenericSystemEvent"); 

	private static final Class<IGenericSystemEvent> PUBLIC_TYPE = IGenericSystemEvent.class;

	/**
	 * Created once for the class, so every event returns the same strategy object rather than a
	 * new one per call.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new GenericSystemEventUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new GenericSystemEventPostUpdateStrategy();

	public GenericSystemEvent(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IGenericSystemEvent> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<INavigationFlow> getOutgoingNavigationFlowList() {
		// Navigation flows are stored as children of the event element, so a relative path finds
		// them without any key lookup.
		return selectElements("NavigationFlow", null);
	}

	@Override
	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		return Flows.getOutgoingFlowsPhysically(this);
	}
}
