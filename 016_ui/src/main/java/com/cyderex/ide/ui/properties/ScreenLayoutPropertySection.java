/*
 * Layout section for a screen layout that builds, in one grid, a style item, one element-layout
 * item for each of the screen, frame, cell, attribute, field and event types, and a layout
 * component configuration item, all through inherited helper methods. It keeps no references to
 * these items, and its own refresh does nothing, so no section-specific update happens after
 * creation.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ScreenLayoutPropertySection extends AbstractLayoutPropertySection {

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item here is built with an external editor count of 3, where the other sections
		// shown pass 0.
		int externalEditorsCount = 3;
		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.SCREEN, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT, externalEditorsCount);
		createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
	}

	/**
	 * Left empty because this section stores no items in fields that it could update.
	 */
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper) {
		// nothing to do
	}
}
