/*
 * A toolbar undo button bound to a CommandManager. It registers itself as a listener so that the
 * manager's setUndoEnabled callbacks toggle its enablement. Running it calls undo and then
 * re-reads isUndoEnabled.
 */
package com.cyderex.ide.mobile.ui.actions;

import com.cyderex.ide.mobile.ui.commands.CommandManager;
import com.cyderex.ide.mobile.ui.commands.CommandManagerListener;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class UndoAction extends Action implements CommandManagerListener {

	private CommandManager commandManager;
	
	public UndoAction(CommandManager commandManager) {
		
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages(); 
		
		setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
		
		setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
		 
		setToolTipText("Undo");
		
		// Stays disabled until setUndoEnabled or run enables it.
		setEnabled(false);
		
		this.commandManager = commandManager;
		
		commandManager.addListener(this);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		
		commandManager.undo();
		
		setEnabled(commandManager.isUndoEnabled());
	}
	
	/**
	 * Redo notifications are deliberately ignored, because this action tracks undo only.
	 */
	public void setRedoEnabled(boolean enabled) {
		// DO NOT ENABLED
	}

	public void setUndoEnabled(boolean enabled) {
		
		setEnabled(enabled);
	}

	
	
	
}
