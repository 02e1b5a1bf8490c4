/*
 * Represents a reference to a sub-element of an event type; it only forwards its arguments plus
 * the name "SubElement", the nested element name SubEventType parses.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ISubEventTypeReference;

import org.dom4j.Element;

final class SubEventTypeReference
		extends
		AbstractSubPluginTypeReference<IEventType, ISubEventType>
		implements ISubEventTypeReference {

	public SubEventTypeReference(final Element element,
			final IEventType topPluginType, final IPluginModel pluginModel,
			final ISubEventType parent) throws Exception {
		super(element, topPluginType, pluginModel, parent, "SubElement");
	}
	
}
