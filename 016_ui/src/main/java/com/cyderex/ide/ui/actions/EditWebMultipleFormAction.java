/*
 * Overrides getUnitType to look up the type named "MultipleForm" for the WEB_OLD component project
 * type and cast it to ITopPluginType.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.units.core.ITopPluginType;

public class EditWebMultipleFormAction extends AbstractEditFormAction {

	@Override
	protected ITopPluginType getUnitType() {
		return (ITopPluginType) UnitHelper.getTypeByName("MultipleForm", null, ComponentsProjectType.WEB_OLD);
	}

}
