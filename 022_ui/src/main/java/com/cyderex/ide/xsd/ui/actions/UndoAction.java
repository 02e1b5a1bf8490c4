/*
 * Undo button for a CommandManager: it registers as a listener, starts disabled, and lets the
 * manager's undo notifications drive its enabled state.
 */
package com.cyderex.ide.xsd.ui.actions;

import com.cyderex.ide.xsd.ui.commands.CommandManager;
import com.cyderex.ide.xsd.ui.commands.CommandManagerListener;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class UndoAction extends Action implements CommandManagerListener {

    private CommandManager commandManager;

    public UndoAction(CommandManager commandManager) {
        final ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
        setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
        setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
        setToolTipText("Undo");
        setEnabled(false);
        this.commandManager = commandManager;
        commandManager.addListener(this);
    }

    @Override
    public void run() {
        commandManager.undo();
        // Reads the state again after undoing, so the action disables itself once nothing is left
        // to undo.
        setEnabled(commandManager.isUndoEnabled());
    }

    /**
     * Redo notifications are ignored, because this action follows only undo.
     */
    @Override
    public void setRedoEnabled(boolean enabled) {
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        setEnabled(enabled);
    }

}
