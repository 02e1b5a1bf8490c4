/*
 * Represents an attributes condition as a sub-event type built straight from its XML element,
 * adding only the images used to display it.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ISubEventTypeReference;

import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

final class EventAttributesCondition extends SubEventType implements
		IAttributesCondition<IEventProperty, IEventType, ISubEventType, ISubEventTypeReference> {

	public EventAttributesCondition(Element elem, IEventType topPluginType, IPluginModel pluginModel,
			IPluginModelElement parent) {
		super(expand(elem), topPluginType, pluginModel, parent);
	}
	
	/**
	 * Identity step: the element reaches the SubEventType constructor exactly as parsed, with no
	 * attributes or children added.
	 */
	private static Element expand(Element elem) {
		return elem;
	}

	public Image getIcon() {
		return ComponentsImages.ATTRIBUTES_CONDITION.get();
	}

	/**
	 * Gives the descriptor of the same ATTRIBUTES_CONDITION image that getIcon returns.
	 */
	public ImageDescriptor getIconDescriptor() {
		return ComponentsImages.ATTRIBUTES_CONDITION.getDescriptor();
	}
}
