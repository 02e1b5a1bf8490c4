/*
 * Builds the property section for cells in the web layout system. createControls stacks the label,
 * the style item, six element layout items from GRID to EVENT and the component configuration item
 * on one grid. Editability comes from the superclass check combined with belongToViewerModel().
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Properties section to edit the style of the selected cell.
 * 
 * @see ICell
 * 
 */
public class CellGrSysLayoutWebPropertySection extends
		AbstractLayoutPropertySection {
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 3;
		createLabelPropertyItem(gridComposite, externalEditorsCount);

		createStylePropertyItem(gridComposite, externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.GRID,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.FRAME,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.CELL,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.ATTRIBUTE,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.FIELD,
				externalEditorsCount);
		createElementLayoutPropertyItem(gridComposite, Type.EVENT,
				externalEditorsCount);
        createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
	}

	/**
	 * Adds no refresh work of its own; the items created above are neither refreshed nor toggled
	 * here.
	 */
	@Override
	protected void refresh(final List<IMFElement> models, final IMFElement model,
			final IMFElement commonParent, final boolean isEditableProject,
			AbstractLayoutModelExplorer<?> layoutHelper) {
	}

	@Override
	protected boolean doEvaluateEditablePropertySection(IMFElement model,
			IProject project) {
		// A false from the superclass ends the check; only when it passes does the result come
		// from belongToViewerModel().
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}

		return belongToViewerModel();
	}
}
