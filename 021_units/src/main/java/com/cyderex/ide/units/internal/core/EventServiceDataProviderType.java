/*
 * Specialises the service data provider type for events, creating each child property through
 * EventProperty.build with this type as its parent.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IEventServiceDataProviderType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubEventType;

import org.dom4j.Element;

final class EventServiceDataProviderType
		extends
		AbstractServiceDataProviderType<IEventProperty, IEventType, ISubEventType>
		implements IEventServiceDataProviderType {

	public EventServiceDataProviderType(Element elem, IEventType topPluginType, IPluginModel pluginModel, IPluginModelElement parent) {
		super(elem, topPluginType, pluginModel, parent);
	}

	@Override
	protected IEventProperty buildProperty(Element childElem) {
		return EventProperty.build(childElem, getPluginModel(), this);
	}

}
