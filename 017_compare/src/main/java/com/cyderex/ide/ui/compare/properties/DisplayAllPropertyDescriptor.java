/*
 * Compares the attribute named by the plugin property's "allAttributeName" entry under the fixed
 * label "Display All:", enabled, with an empty default value.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.AttributePropertyDescriptor;
import com.cyderex.ide.units.core.IPluginProperty;

public class DisplayAllPropertyDescriptor extends AttributePropertyDescriptor {
	public DisplayAllPropertyDescriptor(IPluginProperty unitProp,
			IMFCompareManager compareManager) {
		super(
				unitProp.get("allAttributeName"),
				"Display All:", true, "", compareManager);
	}
}
