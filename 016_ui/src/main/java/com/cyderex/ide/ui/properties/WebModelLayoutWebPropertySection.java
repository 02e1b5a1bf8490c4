/*
 * Builds the web layout property section. Its grid holds a style item, page layout, a layout
 * manager, element layouts for grid, frame, cell, attribute, field and event, error, expire and
 * login style pages, component configuration, and an "Inherit Parameters" boolean bound to
 * layout:inheritParameters. Refresh updates only that boolean item.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class WebModelLayoutWebPropertySection extends
		AbstractLayoutPropertySection {

	private NewBooleanPropertyItem inheritParametersItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 3;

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

		// Created after the other items, so it is the last row of the grid.
		inheritParametersItem = new NewBooleanPropertyItem(
				"layout:inheritParameters", "Inherit Parameters",
				externalEditorsCount) {

			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				// When the web project itself is selected, the state is read from its web model,
				// where this attribute is evaluated.
				if (model instanceof IWebProject) {
					model = ((IWebProject)model).getWebModel();
				}
				return super.getSingleState(model, data);
			}
		};
		inheritParametersItem.createControls(gridComposite, this);

	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper) {

		inheritParametersItem.refresh(models, model, commonParent, null);
		// Read-only projects force the item to non-editable after every refresh; this method never
		// makes it editable again.
		if (!isEditableProject) {
			inheritParametersItem.setEditable(false);
		}
	}
}
