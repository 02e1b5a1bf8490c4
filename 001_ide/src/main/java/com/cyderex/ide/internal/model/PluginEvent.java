/*
 * Models a plug-in event nested in an events bag, with update and post-update strategies shared by
 * every instance. It navigates up to the bag and the bag's parent container, and down to
 * sub-events and outgoing navigation flows. Outgoing parameter flows are left to Flows.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.PluginEventPostUpdateStrategy;
import com.cyderex.ide.core.operations.PluginEventUpdateStrategy;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISubEvent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class PluginEvent extends FloatingEvent implements IPluginEvent {

	private static final Class<IPluginEvent> PUBLIC_TYPE = IPluginEvent.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new PluginEventUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new PluginEventPostUpdateStrategy();

	public PluginEvent(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IPluginEvent> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final IEvents getParentBag() {
		return (IEvents) selectSingleElement("..", null);
	}

	@Override
	public final IEventsContainer<?> getParentPluginEventContainer()
	{
		IEvents parentBag = getParentBag();
		if (parentBag == null) {
			return null;
		}
		// The container is the bag's parent. A missing bag gives null, and the result must
		// implement IEventsContainer for the cast to hold.
		return (IEventsContainer<?>) parentBag.getParentElement();
	}

	@Override
	public final IPluginEvent getClosestPluginEvent() {
		// A plug-in event is its own closest plug-in event, so lookups starting here stop at once.
		return this;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final List<ISubEvent> getSubEventList()
	{
		// Every child element is selected, then those that are not ISubEvent are dropped while
		// iterating, so the list holds only sub-events when returned. Removing through the
		// iterator avoids a ConcurrentModificationException.
		List<ISubEvent> elems = selectElements("*", null);
		for (Iterator<?> i = elems.iterator(); i.hasNext();)
		{
			if (!(i.next() instanceof ISubEvent))
			{
				i.remove();
			}
		}
		return elems;
	}

	@Override
	public final List<INavigationFlow> getOutgoingNavigationFlowList() {
		return selectElements("NavigationFlow", null);
	}

	@Override
	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList()
	{
		return Flows.getOutgoingFlowsPhysically(this);
	}

}
