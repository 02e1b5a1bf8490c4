/*
 * Shows a single icon item for a generic module's appearance. createControls builds the item in
 * one grid, and refresh reloads it from the selected element and locks it for non-editable
 * projects.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.IconPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class GenericModuleAppearancePropertySection extends AbstractWebMLPropertySection {

	private IconPropertyItem iconItem;

	/**
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Two external editors, passed unchanged to the icon item.
		int externalEditorsCount = 2;
		iconItem = new IconPropertyItem(externalEditorsCount);
		iconItem.createControls(gridComposite, this);
	}

	/**
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#refresh(java.util.List,
	 *      com.cyderex.commons.mf.IMFElement,
	 *      com.cyderex.commons.mf.IMFElement, boolean, com.cyderex.commons.mf.IMFRootElement,
	 *      org.eclipse.core.resources.IProject[])
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// No type check or cast here; the icon item receives the element as given.
		iconItem.refresh(models, model, commonParent, null);
		// The icon is made non-editable, not read-only, for projects that cannot be edited.
		if (!isEditableProject) {
			iconItem.setEditable(false);
		}
	}
}
