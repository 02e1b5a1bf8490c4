/*
 * Redo toolbar button that listens to a command manager and follows its redo availability. It
 * starts disabled until the manager reports that a redo is possible.
 */
package com.cyderex.ide.mobile.ui.actions;

import com.cyderex.ide.mobile.ui.commands.CommandManager;
import com.cyderex.ide.mobile.ui.commands.CommandManagerListener;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class RedoAction extends Action implements CommandManagerListener {

	private CommandManager commandManager;

	public RedoAction(CommandManager commandManager) {
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
		setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
		setToolTipText("Redo");
		setEnabled(false);
		
		this.commandManager = commandManager;
		// Registering here lets the manager enable or disable this button through setRedoEnabled.
		commandManager.addListener(this);
	}
	
	@Override
	public void run() {
		commandManager.redo();
		// The state is rechecked after redoing, so the button turns off once nothing is left to
		// redo.
		setEnabled(commandManager.isRedoEnabled());
	}

	@Override
	public void setRedoEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	@Override
	public void setUndoEnabled(boolean enabled) {
		//no action
	}

}
