package com.cyderex.ide.units;

import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/**
 * Icons of the legacy (5.x "units") component types, looked up by type name.
 */
public final class UnitsImages {

	private UnitsImages() {
	}

	/**
	 * The icon of the legacy component type named unitTypeName among projects (null: all), or the
	 * "no icon" image when there is no such type.
	 */
	public static Image getByUnitTypeName(String unitTypeName, IProject[] projects) {
		ITopPluginType<?, ?, ?> type = unitTypeName == null ? null
				: UnitsPlugin.getUnitModel().getTopPluginType(unitTypeName, projects);
		return type != null ? type.getIcon() : ComponentsImages.NO_ICON.get();
	}
}
