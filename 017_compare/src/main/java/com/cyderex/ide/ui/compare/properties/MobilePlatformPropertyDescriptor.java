/*
 * Shows a mobile platform attribute in the compare view by its platform name rather than its
 * stored model value. The constructor fills a lookup from each available platform's model
 * attribute value to its name. updateControls reads the element's value and displays the mapped
 * name, or the raw value when no platform matches.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.AttributePropertyDescriptor;
import com.cyderex.ide.core.mobile.MobileProject;
import com.cyderex.ide.units.core.IPluginProperty;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public final class MobilePlatformPropertyDescriptor extends AttributePropertyDescriptor implements IUnitPropertyDescriptor {

	/**
	 * Maps a model attribute value to a platform name and is filled once, in the constructor; a
	 * later platform with the same value overwrites an earlier one.
	 */
	private Map<String, String> map = new HashMap<String, String>();


	public MobilePlatformPropertyDescriptor(IPluginProperty unitProp, IMFCompareManager compareManager) {
		super (unitProp.get("attributeName"), unitProp.getLabel()+":", true, unitProp.get("defaultValue"), compareManager);
		for (MobileProject.Platform platform : MobileProject.Platform.getAvailables()) {
			map.put(platform.modelAttributeVale, platform.name);
		}
	}

	@Override
	public void updateControls(Control controls, IMFElement elem, IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		String value = getContent(elem, project);
		String label = null;
		if (map != null && value != null) {
			label = map.get(value);
		}
		// Falls back to the stored value when it is null or not in the map, so a value with no
		// available platform is shown unchanged.
		if (label == null) {
			label = value;

		}
		((Text)controls).setText(label);
	}

}
