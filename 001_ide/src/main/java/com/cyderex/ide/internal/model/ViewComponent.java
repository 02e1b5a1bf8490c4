/*
 * Wraps a dom4j element as a view component and answers navigation queries over its XML. It finds
 * its parent bag and container, sub-units, validation rules, events and outgoing data flows by
 * selecting child elements, and finds incoming navigation and data flows through named key lookups
 * on its id. Parameter flows in both directions are delegated to Flows. The update and post-update
 * strategies are single static instances shared by every view component.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.ViewComponentPostUpdateStrategy;
import com.cyderex.ide.core.operations.ViewComponentUpdateStrategy;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.model.IWebComponent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class ViewComponent extends WebMLElement implements IViewComponent {
	private final static Class<IViewComponent> PUBLIC_TYPE = IViewComponent.class;
	/**
	 * Created once when the class loads; every instance returns these same strategy objects.
	 */
	private final static IMFUpdateStrategy<?> UPDATE_STRATEGY = new ViewComponentUpdateStrategy();
	private final static IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ViewComponentPostUpdateStrategy();
	
	public ViewComponent(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IViewComponent> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * A view component is itself the nearest plugin component, so the search ends here.
	 */
	public final IPluginComponent<?> getClosestPluginComponent() {
		return this;
	}

	public final IWebComponent.Usage getUsage() {
		return IWebComponent.Usage.PAGE;
	}
	
	public final IPluginComponentBag<?> getParentBag() {
		// The '..' path selects the parent element; a null result passes the cast, but a parent
		// that is not an IPluginComponentBag throws ClassCastException.
		return (IPluginComponentBag<?>) selectSingleElement("..", null);
	}

	public final IViewComponentContainer getParentPluginComponentContainer() {
		final IPluginComponentBag<?> parentBag = getParentBag();
		// Without a parent bag there is no container, so null is returned instead of
		// dereferencing.
		if (parentBag == null) return null;
		return (IViewComponentContainer) parentBag.getParentElement();
	}

	public final boolean useCustomDescriptor() {
		// Only the exact string "true" counts: "TRUE", "yes" or a missing attribute all give
		// false.
		return "true".equals(valueOf("@customDescriptor"));
	}

	public final List<ISubUnit> getSubUnitList() {
		final List<ISubUnit> elems = selectElements("*", null);
		// Filters the selected children in place, dropping any that is not an ISubUnit, so mixed
		// child elements yield only sub-units.
		for (final Iterator<?> i = elems.iterator(); i.hasNext(); ) {
			if (!(i.next() instanceof ISubUnit)) i.remove();
		}
		return elems;
	}

	public final IVRules getVRules() {
		return (IVRules) selectSingleElement("VRules", null);
	}

	public final List<IVRule> getVRuleList() {
		// Selects the children of the VRules child, then keeps only IVRule instances.
		final List<IVRule> elems = selectElements("VRules/*", null);
		for (final Iterator<?> i = elems.iterator(); i.hasNext(); ) {
			if (!(i.next() instanceof IVRule)) i.remove();
		}
		return elems;
	}

	public final List<IDataFlow> getOutgoingDataFlowList() {
		return selectElements("DataFlow", null);
	}

	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		return Flows.getOutgoingFlowsPhysically(this);
	}
	
	public final IEvents getEvents() {
		return (IEvents) selectSingleElement("Events", null);
	}
	
	public final List<IBoundaryEvent> getEventList() {
		final IEvents bag = getEvents();
		// With no Events child, a new empty list is returned rather than null.
		if (bag == null) return Lists.newArrayList();
		final List elems = bag.selectElements("*");
		for (final Iterator<?> i = elems.iterator(); i.hasNext(); ) {
			if (!(i.next() instanceof IBoundaryEvent)) i.remove();
		}
		return elems;
	}

	public final List<? extends IBoundaryElement> getBoundaryElementList() {
		// Only events are returned as boundary elements.
		return getEventList();
	}

	public final List<INavigationFlow> getIncomingNavigationFlowList() {
		// Binds $id to this element's id attribute, so a component with id "vc1" gets every
		// element that the incomingNavigationFlows key maps to "vc1".
		final MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingNavigationFlows', $id)", varSet.evaluate(this));
	}

	public final List<IDataFlow> getIncomingDataFlowList() {
		final MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		// Same key lookup as the navigation case, using the incomingDataFlows key; outgoing data
		// flows, by contrast, are direct DataFlow children.
		return selectElements("key('incomingDataFlows', $id)", varSet.evaluate(this));
	}

	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		return Flows.getIncomingFlowsPhysically(this);
	}
}
