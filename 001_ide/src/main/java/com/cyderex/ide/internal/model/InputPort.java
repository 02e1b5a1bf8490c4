/*
 * Input port on a module usage. Its parent element is the module, and its definition is found by
 * resolving the definition attribute as an id. Default and home status are decided by asking the
 * nearest reference that WebModelHelper finds whether that reference points to this exact object.
 * Incoming navigation and data flows come from XPath key lookups on this port's id, and incoming
 * parameter flows come from the Flows helper.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.InputPortPostUpdateStrategy;
import com.cyderex.ide.core.operations.InputPortUpdateStrategy;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class InputPort extends WebMLElement implements IInputPort {

    public static final QName QNAME = getQName("InputPort"); 

	private static final Class<IInputPort> PUBLIC_TYPE = IInputPort.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new InputPortUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new InputPortPostUpdateStrategy();

	public InputPort(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IInputPort> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final IModule getParentModule() {
		// The parent element is cast to IModule, so the port must sit directly inside a module
		// element or the cast fails.
		return (IModule) selectSingleElement("..", null);
	}

	@Override
	public final IModule getParentGenericModuleDefinitionReference() {
		// The parent module reference and the boundary elements container both return this same
		// parent module.
		return getParentModule();
	}

	@Override
	public final IBoundaryElementsContainer getParentBoundaryElementsContainer() {
		return getParentModule();
	}

	@Override
	public final String getDefinitionIdRef() {
		return valueOf("@definition");
	}

	@Override
	public final IInputPortDefinition getDefinition() {
		// The definition attribute holds an id; the cast requires it to name an input port
		// definition.
		return (IInputPortDefinition) getElementById(getDefinitionIdRef());
	}

	@Override
	public final boolean isDefault() {
		IDefaultElementReference parent = getParentDefaultElementReference();
		// Compares by identity: the reference must return this exact object. Having no default
		// reference means the port is not the default.
		if (parent != null && parent.getDefaultElement() == this) {
			return true;
		}
		return false;
	}

	@Override
	public final IDefaultElementReference getParentDefaultElementReference() {
		return WebModelHelper.computeParentDefaultElementReference(this);
	}

	@Override
	public final boolean isHome() {
		IHomeViewElementReference homeViewElementReference = getParentHomeViewElementReference();
		// Without a home reference the port can never be home.
		if (homeViewElementReference != null) {
			if (homeViewElementReference.getHomeViewElement() == this) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public final IHomeViewElementReference getParentHomeViewElementReference() {
		return WebModelHelper.computeParentHomeViewElementReference(this);
	}

	@Override
	public final boolean hasCustomURLName() {
		// A name made only of whitespace counts as absent; for example, "  " trims to length 0 and
		// gives false.
		if (getCustomURLName().trim().length() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final String getCustomURLName() {
		return valueOf("@customURLName");
	}

	@Override
	public final List<INavigationFlow> getIncomingNavigationFlowList() {
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		// Binds $id to this port's own id attribute, then looks up that value in the
		// incomingNavigationFlows key.
		return selectElements("key('incomingNavigationFlows', $id)", varSet.evaluate(this));
	}

	@Override
	public final List<IDataFlow> getIncomingDataFlowList() {
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		// Uses the same binding as the navigation lookup, but against the incomingDataFlows key.
		return selectElements("key('incomingDataFlows', $id)", varSet.evaluate(this));
	}

	@Override
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		// Parameter flows are computed by Flows instead of a key lookup, matching how outgoing
		// parameter flows are found on other ports.
		return Flows.getIncomingFlowsPhysically(this);
	}
}
