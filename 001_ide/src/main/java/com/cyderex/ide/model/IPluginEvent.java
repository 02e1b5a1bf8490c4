/*
 * Plugin event held in an events bag inside an events container, able to start navigation, data
 * and parameter flows.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;
import java.util.List;

public interface IPluginEvent extends IMFElement, IFloatingEvent,
		ISystemEvent<IFloatingEventsContainer>, IPluginEventLike,
		ISourceNavigationFlowElement, ISourceDataFlowElement, IIFMLEvent,
		IOMLEvent {

	public IEvents getParentBag();

	@Override
	@Deprecated
	public IMFElement getParentElement();

	public IEventsContainer<?> getParentPluginEventContainer();

	/**
	 * These overrides narrow the closest-event lookup and outgoing navigation flows to concrete
	 * types, while parameter flows stay a wildcard collection.
	 */
	@Override
	public IPluginEvent getClosestPluginEvent();

	@Override
	public List<INavigationFlow> getOutgoingNavigationFlowList();

	@Override
	public Collection<? extends IParameterFlow> getOutgoingParameterFlowList();
}
