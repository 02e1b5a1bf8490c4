/*
 * Copy action on the standard copy id and command. It is enabled when the default slot's selection
 * passes every element handler's copy check. Its run copies the selection of every slot of the
 * clipboard manager, not only the default slot.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/** Copies the selected elements into the editor's clipboard. */
public class CopyAction extends AbstractClipboardAction {

	public CopyAction(IWorkbenchPart part) {
		super(part);
		setId(ActionFactory.COPY.getId());
		setActionDefinitionId("org.eclipse.ui.edit.copy");
		setText("Copy");
		setToolTipText("Copy");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
	}

	@Override
	protected boolean doCalculateEnabled(ClipboardManager manager) {
		return manager.canCopy(ClipboardManager.DEFAULT_DATA_ID);
	}

	@Override
	public void run() {
		ClipboardManager manager = updateClipboardManager();
		if (manager != null) {
			manager.copy();
		}
	}
}
