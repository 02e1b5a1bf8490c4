/*
 * Shows an enumerated unit attribute as the label of its matching enum item instead of its raw
 * value. The constructor casts the property to IEnumPluginProperty, so any other property type
 * throws, and fills a map from item value to item label. updateControls looks up the element's
 * content in that map.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.AttributePropertyDescriptor;
import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IEnumPluginProperty;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public final class EnumUnitPropertyDescriptor extends
		AttributePropertyDescriptor implements IUnitPropertyDescriptor {

	/**
	 * Maps each enum item value to its label; when items repeat a value, the later item's label
	 * replaces the earlier one.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	public EnumUnitPropertyDescriptor(IPluginProperty unitProp,
			IMFCompareManager compareManager) {
		super(unitProp.get("attributeName"),
				unitProp.getLabel() + ':', true, unitProp
						.get("defaultValue"),
				compareManager);
		IEnumPluginProperty<?> enumProp = (IEnumPluginProperty<?>) unitProp;
		for (IEnumItem item : enumProp.getItems()) {
			map.put(item.getValue(), item.getLabel());
		}
	}

	public void updateControls(Control controls, IMFElement elem,
			IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		String value = getContent(elem, project);
		String label = null;
		if (map != null && value != null) {
			label = map.get(value);
		}
		// Falls back to the raw value when no enum item matches it.
		if (label == null) {
			label = value;
		}
		((Text) controls).setText(label);
	}

}
