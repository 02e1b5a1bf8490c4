/*
 * Finds the layout viewer editor part inside a multi-page model editor and passes a workbench
 * selection to it.
 */
package com.cyderex.ide.ui.grid.views;

import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.ui.editors.LayoutViewerEditorMainPagePart;
import com.cyderex.ide.ui.editors.LayoutViewerEditorSelectionHandler;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

@SuppressWarnings("javadoc")
public final class GridViewHelper {
	
	/**
	 * Returns the part from the first graph editor whose selection handler is a layout handler.
	 * Any other kind of part, or a multi-editor without such a graph editor, gives null. Each list
	 * entry is cast to MFGraphEditor.
	 */
	public static LayoutViewerEditorPart retrieveLayoutViewerEditorPart(IWorkbenchPart part) {
		if (part instanceof MFMultiEditor) {
			final MFMultiEditor multiEditor = (MFMultiEditor) part;
			// use the first graph editor whose selection handler is a layout one
			for (Object graphEditor : multiEditor.getGraphEditorList()) {
				final MFGraphEditor graphEditor2 = (MFGraphEditor) graphEditor;
				final IMFSelectionHandler graphSelectionHandler = graphEditor2.getSelectionHandler();
				if (graphSelectionHandler instanceof LayoutViewerEditorSelectionHandler) {
					final LayoutViewerEditorMainPagePart editorSelectionHandler =
						((LayoutViewerEditorSelectionHandler)graphSelectionHandler)
							.getLayoutViewerEditorMainPagePart(graphEditor2)
						;
					return editorSelectionHandler.getLayoutViewerEditorPart();
				}
			}
			// return null if layout page editor not found
			return null;
		}
		return null;
	}

	/**
	 * Converts the selection to a structured one before handing it over. If no layout part is
	 * found, nothing is updated, and the method returns true in every case.
	 */
	public static boolean updateLayoutViewerEditorSelection(ISelection selection, MFMultiEditor part) {
    	final LayoutViewerEditorPart layoutViewerEditorPart =
    		GridViewHelper.retrieveLayoutViewerEditorPart(part)
    	;
    	if (layoutViewerEditorPart != null)
    		layoutViewerEditorPart.updateSelectedElements(
				Selections.toStructuredSelection(selection)
			);
    	return true;
	}
	
	private GridViewHelper() {}
}
