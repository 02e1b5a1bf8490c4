/*
 * Shows an enumerated validation-rule attribute as the label of its matching enum item instead of
 * its raw value. The constructor casts the property to IEnumProperty and maps each item's string
 * value, read through IEnumItem.Value, to the components label provider's text for that item.
 * updateControls looks up the element's content in that map and shows the raw value when nothing
 * matches.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.AttributePropertyDescriptor;
import com.cyderex.ide.components.core.model.validation.IEnumItem;
import com.cyderex.ide.components.core.model.validation.IEnumProperty;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public final class EnumVRulePropertyDescriptor extends
		AttributePropertyDescriptor implements IVRulePropertyDescriptor {

	/**
	 * Keyed by item value; when items repeat a value, the later item's label replaces the earlier
	 * one.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	public EnumVRulePropertyDescriptor(IValidationProperty prop,
			IMFCompareManager compareManager) {
		super(
				prop.valueOf("@attributeName"),
				ComponentsViewers.LABEL_PROVIDER.getText(prop) + ':',
				true,
				prop.valueOf("@defaultValue"),
				compareManager);
		IEnumProperty enumProp = (IEnumProperty) prop;
		for (IEnumItem item : enumProp.getEnumItemList()) {
			map.put(item.getStringValue(IEnumItem.Value.class),
					ComponentsViewers.LABEL_PROVIDER.getText(item));
		}
	}

	public void updateControls(Control controls, IMFElement elem,
			IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		String value = getContent(elem, project);
		String label = null;
		if (map != null && value != null) {
			label = map.get(value);
		}
		if (label == null) {
			label = value;
		}
		((Text) controls).setText(label);
	}

}
