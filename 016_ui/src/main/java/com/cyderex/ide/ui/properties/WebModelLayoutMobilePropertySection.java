/*
 * Builds the mobile layout property section. Its grid holds a style item, element layout items for
 * screen, frame, cell, attribute, field and event, style page items for error, expire and login,
 * and a component configuration item. Its own refresh hook has an empty body.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class WebModelLayoutMobilePropertySection extends AbstractLayoutPropertySection {

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item below gets this count of three external editors.
		int externalEditorsCount = 3;

		// The creation order sets the order of rows in the grid.
		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.SCREEN,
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
		createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper) {
		
	}

}
