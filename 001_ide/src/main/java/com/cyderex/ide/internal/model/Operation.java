package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.OperationPostUpdateStrategy;
import com.cyderex.ide.core.operations.OperationUpdateStrategy;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperationContainer;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class Operation extends WebMLElement implements IOperation {

	private static final Class<IOperation> PUBLIC_TYPE = IOperation.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new OperationUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new OperationPostUpdateStrategy();

	public Operation(Element element, String modelId) {
		super(element, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IOperation> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final IPluginComponent<?> getClosestPluginComponent() {
		// An operation counts as its own closest plugin component, so the search stops here
		// without walking up the tree.
		return this;
	}

	@Override
	public final IPluginComponentBag<?> getParentBag() {
		// The XPath ".." selects the direct parent. That parent is cast to a bag, so a parent of
		// another type would fail the cast.
		return (IPluginComponentBag<?>) selectSingleElement("..", null);
	}

	@Override
	public final IOperationContainer getParentPluginComponentContainer() {
		IPluginComponentBag<?> bag = getParentBag();
		// The container sits two levels up, as the parent of the bag. A missing bag short-circuits
		// to null rather than calling getParentElement on null.
		return bag == null ? null : (IOperationContainer) bag
				.getParentElement();
	}

	@Override
	public final boolean useCustomDescriptor() {
		// Only the exact string "true" enables the custom descriptor; a missing attribute or any
		// other value reads as false.
		return "true".equals(valueOf("@customDescriptor"));
	}

	@Override
	public final List<ISubUnit> getSubUnitList() {
		List<ISubUnit> list = selectElements("*", null);
		// Filters the child list in place through the iterator so that only ISubUnit children
		// remain; for example, three children of which one is a sub-unit leave a one-element list.
		for (Iterator<?> it = list.iterator(); it.hasNext();) {
			if (!(it.next() instanceof ISubUnit)) {
				it.remove();
			}
		}
		return list;
	}

	@Override
	public final IVRules getVRules() {
		return (IVRules) selectSingleElement("VRules", null);
	}

	@Override
	public final List<IVRule> getVRuleList() {
		// Uses the same in-place filter, applied to the children of the VRules child. When there
		// is no VRules child the path matches nothing and the list is empty.
		List<IVRule> list = selectElements("VRules/*", null);
		for (Iterator<?> it = list.iterator(); it.hasNext();) {
			if (!(it.next() instanceof IVRule)) {
				it.remove();
			}
		}
		return list;
	}

	@Override
	public final List<IDataFlow> getOutgoingDataFlowList() {
		// Outgoing flows are the direct children of the given type; incoming flows, below, are
		// found by key lookup across the document instead.
		return selectElements("DataFlow", null);
	}

	@Override
	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		return Flows.getOutgoingFlowsPhysically(this);
	}

	@Override
	public final List<ISuccessFlow> getOutgoingSuccessFlowList() {
		return selectElements("SuccessFlow", null);
	}

	@Override
	public final List<IErrorFlow> getOutgoingErrorFlowList() {
		return selectElements("ErrorFlow", null);
	}

	@Override
	public final List<? extends IBoundaryElement> getBoundaryElementList() {
		// Operations have no boundary elements, so each call returns a new empty mutable list.
		return Lists.newArrayList();
	}

	@Override
	public final List<IDataFlow> getIncomingDataFlowList() {
		// Binds $id to this element's @id, evaluated against this element, so the key returns the
		// data flows whose target is this operation.
		MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
		vars.addVariable("id", "@id");
		return selectElements("key('incomingDataFlows', $id)",
				vars.evaluate(this));
	}

	@Override
	public final List<ISuccessFlow> getIncomingSuccessFlowList() {
		MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
		vars.addVariable("id", "@id");
		return selectElements("key('incomingSuccessFlows',$id)",
				vars.evaluate(this));
	}

	@Override
	public final List<IErrorFlow> getIncomingErrorFlowList() {
		MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
		vars.addVariable("id", "@id");
		return selectElements("key('incomingErrorFlows',$id)",
				vars.evaluate(this));
	}

	@Override
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		// Incoming parameter flows come from Flows' physical lookup rather than an XPath key,
		// mirroring the outgoing side.
		return Flows.getIncomingFlowsPhysically(this);
	}

}
