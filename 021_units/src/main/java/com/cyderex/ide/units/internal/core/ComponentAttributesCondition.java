package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubComponentTypeReference;

import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * A sub component type for attributes conditions. It takes its whole definition from the given
 * element through SubComponentType and adds only its own icon and icon descriptor, both taken from
 * the shared attributes condition image entry.
 */
final class ComponentAttributesCondition extends SubComponentType
		implements
		IAttributesCondition<IComponentProperty, IComponentType, ISubComponentType, ISubComponentTypeReference> {

	public ComponentAttributesCondition(Element elem,
			IComponentType topPluginType, IPluginModel pluginModel,
			IPluginModelElement parent) {
		super(expand(elem), topPluginType, pluginModel, parent);
	}

	/**
	 * Returns the element unchanged, so the superclass parses exactly the element it was given.
	 */
	private static Element expand(Element elem) {
		return elem;
	}

	@Override
	public Image getIcon() {
		return ComponentsImages.ATTRIBUTES_CONDITION.get();
	}

	@Override
	public ImageDescriptor getIconDescriptor() {
		return ComponentsImages.ATTRIBUTES_CONDITION.getDescriptor();
	}

}
