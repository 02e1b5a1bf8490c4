/*
 * Decides whether a property section applies to a cell. Only ICell models pass; the cell's current
 * layout system is looked up, matched by name to its UI counterpart, and that UI layout system
 * accepts or rejects the section's class.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.grid.managers.IUILayoutSystem;
import com.cyderex.ide.ui.grid.managers.UILayoutSystemManager;

public class CellPropertySectionFilter extends WebMLBulkPropertySectionFilter {

    @Override
    public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
        if (!(model instanceof ICell)){
            return false;
        }
        ICell cell = (ICell)model;
        ISection section = descriptor.getSectionClass();
        ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(cell);
        // A break at any step, either no current layout system or no UI layout system for its
        // name, rejects the section.
        if (layoutSystem == null) {
            return false;
        }
        IUILayoutSystem uiLayoutSystem = UILayoutSystemManager.INSTANCE.getUILayoutSystemByName(layoutSystem.getName());
        if (uiLayoutSystem == null) {
            return false;
        }
        return uiLayoutSystem.acceptPropertySection(model, section);
    }
}
