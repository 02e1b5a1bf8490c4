/*
 * Toggle button part that reflects and flips an element's gr:hide attribute. A click writes the
 * attribute back through a SetAttributeCommand executed on the active multi-page editor's command
 * stack, so the change joins the editor's undo history.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.CommandStack;

final class ShowHideButtonPart extends ToggleButtonPart {

	public ShowHideButtonPart(IFigure owner) {
		super(owner, WebMLImages.get(WebMLImages.Key.SHOW_FIGURE), WebMLImages.get(WebMLImages.Key.HIDE_FIGURE));
	}

	@Override
	protected boolean readCheckedState(IMFElement element) {
		// Only the exact value "true" counts as hidden; a missing attribute or any other value
		// reads as shown.
		return "true".equals(element.valueOf("@gr:hide"));
	}

	@Override
	protected void doStateChanged(boolean checked, IMFElement element) {
		IMFRootElement rootElement = element.getRootElement();
		MFMultiEditor multiEditor = (MFMultiEditor)Workbenches.getActiveEditor();
		MFScrollingGraphicalViewer viewer = multiEditor.getActiveGraphEditor().getGraphicalViewer();
		// Unchecking passes null rather than "false".
		String newValue = checked ? "true" : null;
		AbstractMFCommand cmd = new SetAttributeCommand(element, "gr:hide", newValue,  element.getModelId(), viewer);
		// Ties the command to the sub-editor that owns the element's current root, found through
		// the root XPath provider for the element's model.
		cmd.setEditor(multiEditor.getEditor(rootElement.selectSingleElement(MFUIRegistry.getRootXPathProvider(element.getModelId()).computeCurrentRootXPath(element))));
		((CommandStack)multiEditor.getAdapter(CommandStack.class)).execute(cmd);
	}
}
