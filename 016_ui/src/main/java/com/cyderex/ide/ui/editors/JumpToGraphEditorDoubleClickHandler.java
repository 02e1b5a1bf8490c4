/*
 * A double click on a tree node switches the element's multi-editor to the editor that getEditor
 * returns for that element.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.gef.TreeEditPart;

public final class JumpToGraphEditorDoubleClickHandler implements
		IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler {

	public boolean handleDoubleClick(TreeEditPart editPart, IMFDoubleClickHandler.ITreeNodeRequest request) {
		try {
			IMFElement element = (IMFElement) editPart.getModel();
			MFMultiEditor multiEditor = MFEditorHelper.getMFMultiEditorFor(element);
			// A null multi-editor or any other failure is caught and logged, and true is returned
			// regardless.
			multiEditor.activateEditor(multiEditor.getEditor(element));
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		return true;
	}
}
