/*
 * Toolbar redo button that forwards to a CommandManager. It registers itself as that manager's
 * listener and enables or disables itself from the manager's redo notifications.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.ide.ui.dbsync.commands.CommandManager;
import com.cyderex.ide.ui.dbsync.commands.CommandManagerListener;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class RedoAction extends Action implements CommandManagerListener {

	private CommandManager commandManager;

	public RedoAction(CommandManager commandManager) {
		ISharedImages sharedImages = PlatformUI.getWorkbench()
				.getSharedImages();
		setImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
		setDisabledImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
		setToolTipText("Redo");
		// Disabled from the start, until the manager reports that redo is possible.
		setEnabled(false);
		this.commandManager = commandManager;
		commandManager.addListener(this);
	}

	@Override
	public void run() {
		commandManager.redo();
		// After a redo the state is read back, because there may be nothing left to redo.
		setEnabled(commandManager.isRedoEnabled());
	}

	@Override
	public void setRedoEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	/**
	 * Undo notifications are ignored, since this button tracks redo only.
	 */
	@Override
	public void setUndoEnabled(boolean enabled) {
	}
}
