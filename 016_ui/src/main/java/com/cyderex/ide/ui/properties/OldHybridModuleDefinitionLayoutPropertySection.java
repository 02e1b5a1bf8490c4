/*
 * Builds a hybrid module layout section that puts a "Single Layout" boolean item ahead of the
 * style, element layout, layout manager, component configuration and linked resource items. On
 * refresh the single layout item is refreshed and always enabled, then locked if the project is
 * not editable. Every other item returned by getPropertyItems is enabled only while
 * @layout:singleLayout is exactly "true".
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public final class OldHybridModuleDefinitionLayoutPropertySection extends AbstractLayoutPropertySection {

	private NewBooleanPropertyItem singleLayoutItem;

	@Override
	public void createControls(final Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 3;

		// Created first, before any item from the inherited create methods.
		singleLayoutItem = new NewBooleanPropertyItem(
				"layout:singleLayout",
				"Single Layout", externalEditorsCount);
		singleLayoutItem.createControls(gridComposite, this);

		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE,
				externalEditorsCount);
		createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID,
				externalEditorsCount);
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
		createLayoutComponentConfigurationPropertyItem(gridComposite,
				externalEditorsCount);

		createLinkedResourcesPropertyItem(gridComposite, externalEditorsCount);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper) {
		this.singleLayoutItem.refresh(models, model, commonParent, null);
		this.singleLayoutItem.setEnabled(true);

		if (!isEditableProject) {
			this.singleLayoutItem.setEditable(false);
		}

		// all other items are enabled only when the single layout is active
		boolean enabled = "true".equals(model
				.valueOf("@layout:singleLayout"));
		// The identity check skips the single layout item so its own value never disables it.
		// Example: a value of "false", "" or "TRUE" disables every other item, since only the
		// exact lowercase string "true" enables them.
		for (IPropertyItem propItem : getPropertyItems()) {
			if (this.singleLayoutItem != propItem) {
				propItem.setEnabled(enabled);
			}
		}
	}

}
