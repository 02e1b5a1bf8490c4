/*
 * Configures a paste action for a workbench part with the standard paste id, label and shared
 * icon; the pasting itself comes from AbstractPasteAction.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/** Pastes the copied elements under the selected element. */
public class PasteAction extends AbstractPasteAction {

	public PasteAction(IWorkbenchPart part) {
		super(part, false);
		setId(ActionFactory.PASTE.getId());
		// Binding to the workbench paste command lets that command's key binding trigger this
		// action.
		setActionDefinitionId("org.eclipse.ui.edit.paste");
		setText("Paste");
		setToolTipText("Paste");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
	}
}
