/*
 * A double click on a tree node opens the graph editor at that element. The handler finds the
 * element's multi-editor and its active graph editor. It then runs WebMLGoToWebModelElementAction
 * with the target XPath replaced by an id() lookup of the element's own id.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction;

import org.eclipse.gef.TreeEditPart;

public final class JumpToDefinitionElementDoubleClickHandler implements
		IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler {

	public boolean handleDoubleClick(TreeEditPart editPart, IMFDoubleClickHandler.ITreeNodeRequest request) {
		try {
			IMFElement element = (IMFElement) editPart.getModel();
			MFMultiEditor multiEditor = MFEditorHelper.getMFMultiEditorFor(element);
			// If there is no active graph editor, this throws, and the failure is logged below.
			MFGraphEditor graphEditor = Preconditions.checkNotNull(multiEditor.getActiveGraphEditor());
			// For an element whose @id is "page1", this yields id('page1').
			final String targetXPath = new StringBuilder().append("id('").append(element.valueOf("@id")).append("')").toString();
			// The anonymous subclass ignores its model argument and always returns the precomputed
			// path.
			new WebMLGoToWebModelElementAction(graphEditor, element) {
				protected String computeTargetXPath(IMFElement model) {
					return targetXPath;
				}
			}.run();
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
		// The double click is always reported as handled.
		return true;
	}
}
