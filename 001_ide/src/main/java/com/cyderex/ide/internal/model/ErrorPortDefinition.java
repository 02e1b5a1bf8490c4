/*
 * Wraps an ErrorPortDefinition element inside an action definition. It finds its owning definition
 * by walking up the ancestors, decides whether it is the default error port by comparing against
 * that definition, and finds incoming flows through XPath keys indexed on its own id. Its update
 * and post-update strategies are the port-definition ones.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.PortDefinitionPostUpdateStrategy;
import com.cyderex.ide.core.operations.PortDefinitionUpdateStrategy;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IWebComponent;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ErrorPortDefinition extends WebMLElement implements IErrorPortDefinition {
	
	public static final QName QNAME = getQName("ErrorPortDefinition");

	private static final Class<IErrorPortDefinition> PUBLIC_TYPE = IErrorPortDefinition.class;
	
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new PortDefinitionUpdateStrategy();
	
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new PortDefinitionPostUpdateStrategy();

	public ErrorPortDefinition(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
	
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IErrorPortDefinition> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	public final IWebComponent.Usage getUsage() {
		return IWebComponent.Usage.CHAIN;
	}
	
	/**
	 * Compares by identity: true only when the owning definition returns this exact instance as
	 * its default error port.
	 */
	public final boolean isDefault() {
		IActionDefinition actionDefinition = getParentGenericModuleDefinition();
		if (actionDefinition != null 
				&& actionDefinition.getDefaultErrorPortDefinition() == this)
			return true;
		return false;
	}
	
	public final IActionDefinition getParentActionDefinition() {
		return getParentGenericModuleDefinition();
	}
	
	public final List<IPortDefinitionParameter> getPortDefinitionParameterList() {
		return selectElements("PortDefinitionParameter", null);
	}
	
	/**
	 * Returns the nearest ancestor that is a generic module definition, or null if there is none.
	 * The cast requires that ancestor to be an action definition too; otherwise it throws
	 * ClassCastException.
	 */
	public final IActionDefinition getParentGenericModuleDefinition() {
		IMFElement parent = getParentElement();
		while(parent != null) {
			if (parent instanceof IGenericModuleDefinition){
				return (IActionDefinition) parent;
			}
	        parent = parent.getParentElement();
		}
		return null;
	}
    
	@SuppressWarnings("unchecked")
	public final List<IDataFlow> getIncomingDataFlowList() {
		// Binds $id to this element's id attribute and looks up the incomingDataFlows key. For a
		// port with id "ep1", this returns every flow the key indexes under "ep1".
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingDataFlows', $id)", 
				varSet.evaluate(this));
	}
	
	@SuppressWarnings("unchecked")
	public final List<ISuccessFlow> getIncomingSuccessFlowList() {
		// Same $id binding as above, using the incomingSuccessFlows key.
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingSuccessFlows',$id)", 
				varSet.evaluate(this));
	}
	
	@SuppressWarnings("unchecked")
	public final List<IErrorFlow> getIncomingErrorFlowList() {
		// Same $id binding, using the incomingErrorFlows key.
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingErrorFlows',$id)",
				varSet.evaluate(this));
	}
	
	/**
	 * Parameter flows come from Flows instead of a key lookup.
	 */
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		return Flows.getIncomingFlowsPhysically(this);
	}

}
