/*
 * An enum property: the constructor wraps each "EnumItem" child, in document order, as an EnumItem
 * whose parent is this property, and getItems returns the resulting immutable list.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.units.core.IComponentEnumProperty;
import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.List;

import org.dom4j.Element;

final class ComponentEnumProperty extends ComponentProperty implements IComponentEnumProperty {
	private final List<IEnumItem> items;

	public ComponentEnumProperty(Element elem, IPluginModel componentModel, IPluginPropertyHolder<?, ?, ?> parent) {
		super(elem, componentModel, parent);
		ImmutableList.Builder<IEnumItem> builder = ImmutableList.builder();
		for (Element childElem : Elements.elements(elem, "EnumItem")) {
			builder.add(new EnumItem(childElem, componentModel, this));
		}
		// An element without EnumItem children gives an empty list, never null.
		this.items = builder.build();
	}

	@Override
	public List<IEnumItem> getItems() {
		return items;
	}

}
