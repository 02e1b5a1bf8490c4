/*
 * An event property for enumeration elements that also collects its EnumItem child elements, in
 * document order, into an immutable list of choices.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IEventEnumProperty;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.List;

import org.dom4j.Element;

final class EventEnumProperty extends EventProperty implements
		IEventEnumProperty {

	private final List<IEnumItem> items;

	public EventEnumProperty(Element elem, IPluginModel componentModel,
			IPluginPropertyHolder<?, ?, ?> parent) {
		super(elem, componentModel, parent);
		ImmutableList.Builder<IEnumItem> builder = ImmutableList.builder();
		// Each item gets this property as its parent; an element with no EnumItem children yields
		// an empty list.
		for (Element childElem : Elements.elements(elem, "EnumItem")) {
			builder.add(new EnumItem(childElem, componentModel, this));
		}
		this.items = builder.build();
	}

	@Override
	public List<IEnumItem> getItems() {
		return items;
	}

}
