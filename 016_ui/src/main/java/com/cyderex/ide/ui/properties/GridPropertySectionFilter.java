/*
 * Shows a section for a grid only when the UI layout system matching the grid's current layout
 * system accepts that section. Any non-grid model is rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.grid.managers.IUILayoutSystem;
import com.cyderex.ide.ui.grid.managers.UILayoutSystemManager;

public class GridPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (model instanceof IGrid) {
			IGrid grid = (IGrid) model;
			ISection section = descriptor.getSectionClass();
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(grid);
			// A grid with no current layout system gets no section, and neither does one whose
			// system name has no registered UI counterpart.
			if (layoutSystem == null) {
				return false;
			}
			// UI layout systems are matched to core layout systems by name.
			IUILayoutSystem uiLayoutSystem = UILayoutSystemManager.INSTANCE.getUILayoutSystemByName(layoutSystem.getName());
			if (uiLayoutSystem == null) {
				return false;
			}
			return uiLayoutSystem.acceptPropertySection(model, section);
		}
		return false;
	}

}
