/*
 * Property section that builds the layout rows for an area: a style row, element layout rows, a
 * layout manager row, style page rows for error, expire and login, and a layout component
 * configuration row. All rows are created by base helpers into one grid composite, each with three
 * external editor columns. Its own refresh hook does no work.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class AreaLayoutPropertySection extends
		AbstractLayoutPropertySection {

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 3;

		// The helpers are called in this fixed order, with the layout manager item placed between
		// the PAGE and GRID element layout items, and the three style pages following the seven
		// element layout types.
		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE,
				externalEditorsCount);
		createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT,
				externalEditorsCount);
		createStylePagePropertyItem(gridComposite, IStylePage.Type.ERROR,
				externalEditorsCount);
		createStylePagePropertyItem(gridComposite, IStylePage.Type.EXPIRE,
				externalEditorsCount);
		createStylePagePropertyItem(gridComposite, IStylePage.Type.LOGIN,
				externalEditorsCount);
		createLayoutComponentConfigurationPropertyItem(gridComposite,
				externalEditorsCount);
	}

	/**
	 * This hook takes a layout helper instead of a root element and projects; nothing is refreshed
	 * here.
	 */
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper) {
		// does nothing
	}
}
