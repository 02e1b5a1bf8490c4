/*
 * Builds a layout property section with a style item, page, grid, frame, cell, attribute, field
 * and event layout items, a layout manager item, a component configuration item and linked
 * resources, all created with an editor count of 3. It creates the same items as
 * OldAreaLayoutPropertySection except the error, expire and login style page items.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class OldMasterContainerLayoutPropertySection extends
		AbstractLayoutPropertySection {

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 3;

		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite,
				IElementLayout.Type.PAGE, externalEditorsCount);
		createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite,
				IElementLayout.Type.GRID, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite,
				IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite,
				IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite,
				IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite,
				IElementLayout.Type.EVENT, externalEditorsCount);
		createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);

		createLinkedResourcesPropertyItem(gridComposite, externalEditorsCount);
	}

	/**
	 * Empty hook, so this class does not refresh, enable or lock any of its items.
	 */
	@Override
	protected void refresh(final List<IMFElement> models,
			IMFElement model, IMFElement commonParent,
			boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {

	}
}
