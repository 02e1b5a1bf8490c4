/*
 * Wraps an ErrorEvent element, a boundary event placed in an Events element under an Action. It
 * finds that Action two levels up, resolves its port definition through the definition id
 * attribute, and lists outgoing flows from its own child elements. A single update strategy
 * instance and a single post-update strategy instance are shared by every ErrorEvent.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.ErrorEventPostUpdateStrategy;
import com.cyderex.ide.core.operations.ErrorEventUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ErrorEvent extends BoundaryEvent implements IErrorEvent {
	
	public static final QName QNAME = getQName("ErrorEvent");

	private static final Class<IErrorEvent> PUBLIC_TYPE = IErrorEvent.class;
	
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ErrorEventUpdateStrategy();
	
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ErrorEventPostUpdateStrategy();

	public ErrorEvent(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
	
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IErrorEvent> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	/**
	 * The boundary container and the generic module reference are both the same parent Action.
	 */
	public final IBoundaryElementsContainer getParentBoundaryElementsContainer() {
		return getParentAction();
	}
	
	public final IAction getParentGenericModuleDefinitionReference() {
		return getParentAction();
	}
	
	/**
	 * Expects the parent to be Events and the grandparent an Action; any other parent type throws
	 * ClassCastException. A detached event gives null.
	 */
	public final IAction getParentAction() {
		IEvents events = (IEvents) getParentElement();
		if (events == null)
			return null;
		return (IAction) events.getParentElement();
	}
	
	public final String getDefinitionIdRef() {
		return valueOf("@definition");
	}

	/**
	 * Looks up the element whose id equals the definition attribute; that element must be an error
	 * port definition or the cast fails.
	 */
	public final IErrorPortDefinition getDefinition() {
		return (IErrorPortDefinition) getElementById(getDefinitionIdRef());
	}
	
	/**
	 * Only direct DataFlow children count; flows nested deeper are not returned.
	 */
	public final List<IDataFlow> getOutgoingDataFlowList() {
		return selectElements("DataFlow", null);
	}
	
	public final List<IErrorFlow> getOutgoingErrorFlowList() {
		return selectElements("ErrorFlow", null);
	}

	/**
	 * Unlike the two lists above, parameter flows are gathered by Flows from the physical flow
	 * elements.
	 */
	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		return Flows.getOutgoingFlowsPhysically(this);
	}
	
}
