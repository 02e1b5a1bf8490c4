/*
 * Toolbar action that undoes the latest command of a CommandManager and keeps its enabled state in
 * step with the manager's undo stack through the listener callbacks.
 */
package com.cyderex.ide.ui.dbsync.actions;

import com.cyderex.ide.ui.dbsync.commands.CommandManager;
import com.cyderex.ide.ui.dbsync.commands.CommandManagerListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class UndoAction extends Action implements CommandManagerListener {

    private CommandManager commandManager;

    /**
     * Create the action.
     */
    public UndoAction( CommandManager cmdManager ) {
        super();

        ISharedImages shImgs = PlatformUI.getWorkbench().getSharedImages();
        ImageDescriptor iDesc = shImgs.getImageDescriptor( ISharedImages.IMG_TOOL_UNDO );
        setImageDescriptor( iDesc );
        iDesc = shImgs.getImageDescriptor( ISharedImages.IMG_TOOL_UNDO_DISABLED );
        setDisabledImageDescriptor( iDesc );

        setToolTipText( "Undo" );
        // Starts disabled; it becomes enabled only once the manager reports a non-empty undo
        // stack.
        setEnabled( false );
        this.commandManager = cmdManager;
        this.commandManager.addListener( this );
    }

    /**
     * Run the action.
     */
    public void run() {
        commandManager.undo();
        // Re-reads the stack after undoing, so the action disables itself once the last command is
        // undone.
        setEnabled( commandManager.isUndoEnabled() );
    }

    /**
     * Redo availability does not affect this action.
     */
    public void setRedoEnabled( boolean enabled ) {
    }

    public void setUndoEnabled( boolean enabled ) {
        setEnabled( enabled );
    }
}
