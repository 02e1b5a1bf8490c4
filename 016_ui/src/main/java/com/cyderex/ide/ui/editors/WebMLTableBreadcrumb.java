/*
 * Table breadcrumb for the WebML graph editor, labelled by the shared WebML label provider. When
 * the breadcrumb moves to a generic module definition, that element becomes the new editor input;
 * other elements are resolved by the base class.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractTableBreadcrumb;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class WebMLTableBreadcrumb extends AbstractTableBreadcrumb {

	public WebMLTableBreadcrumb(MFGraphEditor graphEditor) {
		super(graphEditor, WebMLElementLabelProvider.INSTANCE);
	}

	@Override
	protected IMFElement computeNewGraphEditorInputElement(IMFElement after) {
		if (after instanceof IGenericModuleDefinition) {
			return after;
		} else {
			return super.computeNewGraphEditorInputElement(after);
		}
	}

	@Override
	protected boolean canHaveChildren(IMFElement element) {
		// Only module views and module packages report children; any other element, including
		// null, returns false.
		return (element instanceof IModuleView) || (element instanceof IModulePackage);
	}

}
