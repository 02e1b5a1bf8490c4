/*
 * Represents a reference element inside a sub-component; it only passes its arguments and the name
 * "SubComponent", the element name SubComponentType parses for nested sub-components, to the
 * generic reference base.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubComponentTypeReference;

import org.dom4j.Element;

final class SubComponentTypeReference
		extends
		AbstractSubPluginTypeReference<IComponentType, ISubComponentType>
		implements ISubComponentTypeReference {

	public SubComponentTypeReference(final Element element,
			final IComponentType topPluginType, final IPluginModel pluginModel,
			final ISubComponentType parent) throws Exception {
		super(element, topPluginType, pluginModel, parent, "SubComponent");
	}

}
