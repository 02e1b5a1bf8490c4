/*
 * Drills into a module: double-clicking a graph node makes the node's model element the new input
 * of the active graph editor. It acts only when the active editor is an MFMultiEditor and the
 * element differs from the current input. The graphical viewer and an EditPartViewer adapted from
 * the outline page must also be available; otherwise nothing changes. The previous graph selection
 * is carried over into the outline viewer through SelectionHelper.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public final class GenericModuleDoubleClickHandler implements
		IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler {

	public boolean handleDoubleClick(NodeEditPart editPart, IMFDoubleClickHandler.IGraphNodeRequest request) {
		IEditorPart editor = Workbenches.getActiveEditor();
		if (editor instanceof MFMultiEditor) {
			MFMultiEditor multiEditor = (MFMultiEditor) editor;
			MFGraphEditor graphEditor = multiEditor.getActiveGraphEditor();
			IMFElement oldInputElement = graphEditor.getGraphEditorInputElement();
			IMFElement newInputElement = (IMFElement) editPart.getModel();
			// This is a reference comparison, so double-clicking the element already shown does
			// nothing.
			if (oldInputElement != newInputElement) {
				if (newInputElement != null) {
					GraphicalViewer graphicalViewer = graphEditor.getGraphicalViewer();
					IContentOutlinePage outlinePage = graphEditor.getOutlinePage();
					EditPartViewer outlinePartViewer = outlinePage instanceof IAdaptable 
							? ((IAdaptable) outlinePage).getAdapter(EditPartViewer.class)
							: null;
					if (graphicalViewer != null && outlinePartViewer != null) {
						// The selection is read before changeInput, which replaces what the graph
						// shows.
						ISelection oldSelection = graphicalViewer.getSelection();
						graphEditor.changeInput(newInputElement);
						ISelection newSelection = SelectionHelper.createNewSelection(oldSelection, outlinePartViewer);
						outlinePartViewer.setSelection(newSelection);
					}
				}
			}
		}
		// Returns true in every case, including when nothing was done.
		return true;
	}
}
