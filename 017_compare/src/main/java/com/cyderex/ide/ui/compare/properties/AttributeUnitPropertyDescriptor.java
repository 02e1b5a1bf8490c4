/*
 * Builds a single-attribute compare descriptor from a unit plugin property, using its
 * "attributeName" and "defaultValue" entries and its label followed by a colon.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.AttributePropertyDescriptor;
import com.cyderex.ide.units.core.IPluginProperty;

public class AttributeUnitPropertyDescriptor extends AttributePropertyDescriptor
		implements IUnitPropertyDescriptor {
	public AttributeUnitPropertyDescriptor(IPluginProperty unitProp,
			IMFCompareManager compareManager) {
		super(unitProp.get("attributeName"),
				unitProp.getLabel() + ':', true, unitProp
						.get("defaultValue"),
				compareManager);
	}

}
