/*
 * A key-condition sub-component type that hands its XML element unchanged to SubComponentType and
 * differs from it only in the icon it reports.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IKeyCondition;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubComponentTypeReference;

import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

final class ComponentKeyCondition extends SubComponentType
		implements IKeyCondition<IComponentProperty, IComponentType, ISubComponentType, ISubComponentTypeReference> {

	public ComponentKeyCondition(Element elem, IComponentType topPluginType, IPluginModel pluginModel,
			IPluginModelElement parent) {
		super(expand(elem), topPluginType, pluginModel, parent);
	}

	/**
	 * Returns the element as given, so the superclass receives exactly what the definition
	 * contains; no attributes or children are added here.
	 */
	private static Element expand(Element elem) {
		return elem;
	}

	@Override
	public Image getIcon() {
		return ComponentsImages.KEY_CONDITION.get();
	}

	@Override
	public ImageDescriptor getIconDescriptor() {
		return ComponentsImages.KEY_CONDITION.getDescriptor();
	}

}
