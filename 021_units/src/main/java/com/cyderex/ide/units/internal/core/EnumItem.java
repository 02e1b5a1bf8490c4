/*
 * Holds one enumeration choice read from an XML element, and its value and label do not change
 * after construction.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;

import org.dom4j.Element;

final class EnumItem extends AbstractPluginModelElement implements IEnumItem {

	private String value;
	private String label;

	public EnumItem(Element elem, IPluginModel unitModel,
			IPluginModelElement parent) {
		super(unitModel, parent);
		// A missing value attribute becomes an empty string, never null.
		value = elem.attributeValue("value", "");
		label = PluginTypeHelper.getNormalizedAttribute(elem, "label", "value");
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Returns the label rather than the value.
	 */
	@Override
	public String toString() {
		return getLabel();
	}

}
