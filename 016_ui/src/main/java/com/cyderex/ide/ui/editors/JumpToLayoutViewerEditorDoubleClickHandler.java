/*
 * Switches the multi-editor that owns a double-clicked graph node's model element over to its
 * layout viewer page. The switch is skipped when the viewer selection does not hold exactly one
 * item, or when the click lands on the node's title figure; any error is logged to the UI plugin's
 * bundle and swallowed.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.gef.NodeEditPart;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class JumpToLayoutViewerEditorDoubleClickHandler  implements IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler {

	@Override
	public boolean handleDoubleClick(NodeEditPart editPart, IMFDoubleClickHandler.IGraphNodeRequest request) {
		try {
			IStructuredSelection selection = Selections.toStructuredSelection(editPart.getViewer().getSelection());
			// With zero or several selected items the method returns true without switching pages.
			if(selection.size() != 1) {
				return true;
			}
			
			// Title-figure clicks are the only path that returns false; every other path,
			// including a caught error, ends by returning true.
			if(request.isOnTitleFigure()) {
				return false;
			}

			IMFElement modelObj = (IMFElement) editPart.getModel();
			MFMultiEditor multiEditor = MFEditorHelper.getMFMultiEditorFor(modelObj);
			WebProjectEditorHelper.activeLayoutViewEditor(multiEditor);
		} catch (Throwable t) {
			Logs.logError(t, WRUIPlugin.getDefault().getBundle());
		}
		
		return true;
	}
}
