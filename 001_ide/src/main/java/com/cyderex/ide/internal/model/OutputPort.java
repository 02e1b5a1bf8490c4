/*
 * Wraps an OutputPort element as an IOutputPort that belongs to a module. Its definition is
 * resolved by looking up the id stored in its @definition attribute. Outgoing navigation and data
 * flows are its direct child elements, while outgoing parameter flows come from Flows. The module
 * parent answers three parent queries, and the update and post-update strategies are shared static
 * instances.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.OutputPortPostUpdateStrategy;
import com.cyderex.ide.core.operations.OutputPortUpdateStrategy;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class OutputPort extends WebMLElement implements IOutputPort {

	public static final QName QNAME = getQName("OutputPort");

	private static final Class<IOutputPort> PUBLIC_TYPE = IOutputPort.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new OutputPortUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new OutputPortPostUpdateStrategy();

	public OutputPort(Element element, String modelId) {
		super(element, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IOutputPort> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final IModule getParentModule() {
		// The direct parent is cast to IModule, so a port must sit immediately inside its module
		// element.
		return (IModule) selectSingleElement("..", null);
	}

	@Override
	public final IModule getParentGenericModuleDefinitionReference() {
		// The generic module definition reference and the boundary elements container are both
		// just the parent module, so all three parent queries return the same object.
		return getParentModule();
	}

	@Override
	public final IBoundaryElementsContainer getParentBoundaryElementsContainer() {
		return getParentModule();
	}

	@Override
	public final String getDefinitionIdRef() {
		// The raw id reference, as a string, read from the @definition attribute; getDefinition
		// resolves it.
		return valueOf("@definition");
	}

	@Override
	public final IOutputPortDefinition getDefinition() {
		// Looks up the element with this id in the model and casts it to an output port
		// definition; how an unmatched id behaves depends on getElementById.
		return (IOutputPortDefinition) getElementById(getDefinitionIdRef());
	}

	@Override
	public final List<INavigationFlow> getOutgoingNavigationFlowList() {
		return selectElements("NavigationFlow", null);
	}

	@Override
	public final List<IDataFlow> getOutgoingDataFlowList() {
		return selectElements("DataFlow", null);
	}

	@Override
	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		// Parameter flows are derived from the element's placement by Flows rather than read as
		// children, unlike the navigation and data flows above.
		return Flows.getOutgoingFlowsPhysically(this);
	}

}
