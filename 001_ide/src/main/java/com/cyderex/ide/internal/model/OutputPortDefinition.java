/*
 * Wraps an OutputPortDefinition element, the declared exit point of a module definition. It lists
 * its PortDefinitionParameter children and finds its enclosing generic module definition by
 * walking up through ancestors. Incoming navigation and data flows are found through XPath keys
 * bound to its @id. Incoming parameter flows come from Flows, and the update and post-update
 * strategies are shared port-definition strategies.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.PortDefinitionPostUpdateStrategy;
import com.cyderex.ide.core.operations.PortDefinitionUpdateStrategy;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IWebComponent;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class OutputPortDefinition extends WebMLElement implements
		IOutputPortDefinition {

	public static final QName QNAME = getQName("OutputPortDefinition");

	private static final Class<IOutputPortDefinition> PUBLIC_TYPE = IOutputPortDefinition.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new PortDefinitionUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new PortDefinitionPostUpdateStrategy();

	public OutputPortDefinition(Element element, String modelId) {
		super(element, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IOutputPortDefinition> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final IWebComponent.Usage getUsage() {
		// Usage is fixed at CHAIN whatever the element's attributes say.
		return IWebComponent.Usage.CHAIN;
	}

	@Override
	public final List<IPortDefinitionParameter> getPortDefinitionParameterList() {
		return selectElements("PortDefinitionParameter", null);
	}

	@Override
	public final IModuleDefinition<?> getParentGenericModuleDefinition() {
		// Walks up parent by parent, not only to the direct parent, and returns the first ancestor
		// that is a generic module definition. Reaching the root, where getParentElement is null,
		// yields null.
		for (IMFElement element = getParentElement(); element != null; element = element
				.getParentElement()) {
			if (element instanceof IGenericModuleDefinition) {
				return (IModuleDefinition<?>) element;
			}
		}
		return null;
	}

	@Override
	public final List<INavigationFlow> getIncomingNavigationFlowList() {
		// $id is bound to this element's @id, so the key lookup finds navigation flows whose
		// target is this port definition.
		MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
		vars.addVariable("id", "@id");
		return selectElements("key('incomingNavigationFlows', $id)",
				vars.evaluate(this));
	}

	@Override
	public final List<IDataFlow> getIncomingDataFlowList() {
		MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
		vars.addVariable("id", "@id");
		return selectElements("key('incomingDataFlows', $id)",
				vars.evaluate(this));
	}

	@Override
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		// Unlike navigation and data flows, incoming parameter flows are found by Flows' physical
		// traversal rather than by a key lookup.
		return Flows.getIncomingFlowsPhysically(this);
	}

}
