/*
 * Builds one layout tab holding many editors: style, page layout, layout manager, the grid, frame,
 * cell, attribute, field and event element-layout editors, and the layout component configuration.
 * Each gets 3 external editors. Unlike the single-type sections, it creates no label item, keeps
 * the inherited editability check and has an empty refresh.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class MasterContainerLayoutPropertySection extends AbstractLayoutPropertySection {

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, AbstractLayoutModelExplorer<?> layoutHelper) {
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite mainComposite = getWidgetHelper().createMainGridComposite(parent);
		// One count is shared by every item created below.
		int externalEditorsCount = 3;

		createStylePropertyItem(mainComposite, externalEditorsCount);
		createElementLayoutPropertyItem(mainComposite, IElementLayout.Type.PAGE,
				externalEditorsCount);
		createLayoutManagerPropertyItem(mainComposite, externalEditorsCount);
		createElementLayoutPropertyItem(mainComposite, IElementLayout.Type.GRID,
				externalEditorsCount);
		createElementLayoutPropertyItem(mainComposite, IElementLayout.Type.FRAME,
				externalEditorsCount);
		createElementLayoutPropertyItem(mainComposite, IElementLayout.Type.CELL,
				externalEditorsCount);
		createElementLayoutPropertyItem(mainComposite, IElementLayout.Type.ATTRIBUTE,
				externalEditorsCount);
		createElementLayoutPropertyItem(mainComposite, IElementLayout.Type.FIELD,
				externalEditorsCount);
		createElementLayoutPropertyItem(mainComposite, IElementLayout.Type.EVENT,
				externalEditorsCount);
		createLayoutComponentConfigurationPropertyItem(mainComposite, externalEditorsCount);
	}
}
