/*
 * A component service data provider type whose only override, buildProperty, turns a child element
 * into a component property through ComponentProperty.build. It passes this type as the parent and
 * yields null for unrecognised elements.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentServiceDataProviderType;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubComponentType;

import org.dom4j.Element;

final class ComponentServiceDataProviderType extends
		AbstractServiceDataProviderType<IComponentProperty, IComponentType, ISubComponentType> implements
		IComponentServiceDataProviderType {

	public ComponentServiceDataProviderType(Element elem, IComponentType topPluginType, IPluginModel pluginModel,
			IPluginModelElement parent) {
		super(elem, topPluginType, pluginModel, parent);
	}

	@Override
	protected IComponentProperty buildProperty(Element childElem) {
		return ComponentProperty.build(childElem, getPluginModel(), this);
	}

}
