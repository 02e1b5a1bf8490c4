/*
 * Builds the layout section for content module definitions, which holds only the layout manager
 * editor. Its refresh hook does nothing, so this class never reloads that editor from the
 * selection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public final class ContentModuleDefinitionLayoutPropertySection extends AbstractLayoutPropertySection {

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The external editor count of 1 is handed to the layout manager item.
		final int externalEditorsCount = 1;
		// This is the only item built here, and the empty refresh below never reads or changes it.
		createLayoutManagerPropertyItem(gridComposite, externalEditorsCount);
	}

	@Override
	protected void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject,
			final AbstractLayoutModelExplorer<?> layoutHelper) {
		// do nothing
	}
}
