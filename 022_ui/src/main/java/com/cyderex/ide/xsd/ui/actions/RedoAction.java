/*
 * Toolbar redo button tied to a CommandManager: it registers itself as a listener in its
 * constructor, the manager can enable or disable it through setRedoEnabled, and run performs one
 * redo.
 */
package com.cyderex.ide.xsd.ui.actions;

import com.cyderex.ide.xsd.ui.commands.CommandManager;
import com.cyderex.ide.xsd.ui.commands.CommandManagerListener;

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
		// Starts disabled until the manager reports something to redo.
		setEnabled(false);
		this.commandManager = commandManager;
		commandManager.addListener(this);
	}
	
	@Override
	public void run() {
		commandManager.redo();
		// The state is read again after redoing because the last redoable command may just have
		// been used.
		setEnabled(commandManager.isRedoEnabled());
	}

	public void setRedoEnabled(boolean isRedoEnable) {
		setEnabled(isRedoEnable);
	}
	
	public void setUndoEnabled(boolean isUndoEnable) {
		
	}

}
