/*
 * Builds the layout tab for a hybrid module definition: a "Single Layout" checkbox bound to
 * layout:singleLayout, followed by style, layout manager, component configuration and per-type
 * element layout items created through base-class helpers. On refresh the checkbox is always
 * enabled. Every other registered item is enabled only while that attribute reads exactly "true",
 * so the remaining layout settings are usable only in single layout mode.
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

public final class HybridModuleDefinitionLayoutPropertySection extends AbstractLayoutPropertySection {
	private NewBooleanPropertyItem singleLayoutItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 3;

		// single layout item
		singleLayoutItem = new NewBooleanPropertyItem("layout:singleLayout", "Single Layout", externalEditorsCount);
		// Created before the other items, all of which receive the same externalEditorsCount of 3.
		singleLayoutItem.createControls(gridComposite, this);	
	
		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.PAGE, externalEditorsCount);
		createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.GRID, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FRAME, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.CELL, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.FIELD, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, IElementLayout.Type.EVENT, externalEditorsCount);
		createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
		singleLayoutItem.refresh(models, model, commonParent, null);
		// Re-enabled on every refresh because the loop below skips it by identity. A non-editable
		// project only makes it read-only, not disabled.
		singleLayoutItem.setEnabled(true);
		if (!isEditableProject) {
			singleLayoutItem.setEditable(false);
		}
		// The comparison is case-sensitive and null-safe: a missing attribute, "false" or "TRUE"
		// all disable the other items.
		boolean enabled = "true".equals(model.valueOf("@layout:singleLayout"));
		for (IPropertyItem propItem : getPropertyItems()) {
			if (singleLayoutItem != propItem) {
				propItem.setEnabled(enabled);
			}
		}
	}
	
}
