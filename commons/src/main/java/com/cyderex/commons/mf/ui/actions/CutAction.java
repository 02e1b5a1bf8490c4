/*
 * Cut action on the standard cut id and command. It is enabled only when the default slot's
 * selection passes both the copy and cut checks of every element handler. Its run copies every
 * slot, then deletes the default slot's selection as one undoable command labelled Cut.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/** Copies the selected elements into the editor's clipboard and deletes them. */
public class CutAction extends AbstractClipboardAction {

	public CutAction(IWorkbenchPart part) {
		super(part);
		setId(ActionFactory.CUT.getId());
		setActionDefinitionId("org.eclipse.ui.edit.cut");
		setText("Cut");
		setToolTipText("Cut");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
	}

	@Override
	protected boolean doCalculateEnabled(ClipboardManager manager) {
		return manager.canCut(ClipboardManager.DEFAULT_DATA_ID);
	}

	@Override
	public void run() {
		ClipboardManager manager = updateClipboardManager();
		if (manager != null) {
			manager.cut(getEditPartViewer());
		}
	}
}
