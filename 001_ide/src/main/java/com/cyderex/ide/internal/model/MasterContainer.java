/*
 * Models a MasterContainer page: it reports IMasterContainer as its public type and shares one
 * update strategy and one post-update strategy among all instances. Incoming navigation flows are
 * found through an XPath key indexed by this container's id. Incoming parameter flows are
 * delegated to Flows.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.MasterContainerPostUpdateStrategy;
import com.cyderex.ide.core.operations.MasterContainerUpdateStrategy;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Not final, so subclasses such as MasterContainerProject inherit the flow lookups and strategies.
 */
public class MasterContainer extends GenericPage implements IMasterContainer {

	public static final QName QNAME = WebMLElement.getQName("MasterContainer");

	/**
	 * Constructor.
	 * @param elem
	 */
	public MasterContainer(Element elem, String modelId) {
		super(elem, modelId);
	}

	private static final Class<IMasterContainer> PUBLIC_TYPE = IMasterContainer.class;

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IMasterContainer> getPublicType() {
		return PUBLIC_TYPE;
	}
	
	@Override
	public final List<INavigationFlow> getIncomingNavigationFlowList() {
		// $id takes this element's @id, and key('incomingNavigationFlows', $id) returns the flows
		// the key maps to that id; a container without an id gets no matches from the key.
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingNavigationFlows', $id)", varSet.evaluate(this));
	}
	
	@Override
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		// Parameter flows come from a helper rather than a key lookup, and the result is typed as
		// a collection, not a list.
		return Flows.getIncomingFlowsPhysically(this);
	}

	/**
	 * Both strategies are set once at class initialization and returned to every instance.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new MasterContainerUpdateStrategy();
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new MasterContainerPostUpdateStrategy();
	
}
