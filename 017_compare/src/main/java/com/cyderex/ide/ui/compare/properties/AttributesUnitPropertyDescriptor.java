/*
 * Builds a multi-reference attribute descriptor from a unit plugin property's "attributeName" and
 * "defaultValue" entries, with its label followed by a colon.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.units.core.IPluginProperty;

public class AttributesUnitPropertyDescriptor extends
		AttributesPropertyDescriptor implements IUnitPropertyDescriptor {
	public AttributesUnitPropertyDescriptor(IPluginProperty unitProp,
			IMFCompareManager compareManager) {
		super(unitProp.get("attributeName"),
				unitProp.getLabel() + ':', true, unitProp
						.get("defaultValue"),
				compareManager);
	}

}
