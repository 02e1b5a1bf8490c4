/*
 * Shows its sections only while the layout viewer's outline has exactly one selected element and
 * that element is a grid. LayoutViewerFooMainGridPropertySection also uses the static getGrid
 * lookup for its model, and LayoutViewerPropertySectionFilter uses it as an inverse test.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.grid.views.GridViewHelper;

import org.eclipse.jface.viewers.StructuredSelection;

public class LayoutViewerFooMainGridPropertySectionFilter extends WebMLBulkPropertySectionFilter {

	static IGrid getGrid() {
		// Any exception on the way to the outline selection, including the cast to
		// StructuredSelection, is caught and reported as no grid.
		try {
			IMFElement model = null;
			StructuredSelection selection = (StructuredSelection) GridViewHelper
					.retrieveLayoutViewerEditorPart(Workbenches.getActiveEditor())
					.getContentOutlinePage().getSelection();
			if (selection != null && selection.size() == 1) {
				model = SelectionHelper.getModelElement(selection, true);
			}
			if (!(model instanceof IGrid)) {
				return null;
			}
			return (IGrid) model;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The model argument is ignored; each call re-reads the current outline selection.
	 */
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (getGrid() != null) {
			return true;
		}
		return false;
	}
}
