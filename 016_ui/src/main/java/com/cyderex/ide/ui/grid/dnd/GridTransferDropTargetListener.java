/*
 * Drives drag-and-drop of grid tree items onto a GEF viewer: each drag-over rebuilds a
 * GridTransferRequest carrying the dragged selection and pointer location, asks the target edit
 * part for a command, and shows an add or forbidden cursor from that command. The command from the
 * latest getCommand call is kept in a field. On drop, that stored command runs on the edit
 * domain's command stack only when a target part exists and the command can execute; otherwise the
 * drop is refused. Leaving or finishing the drag resets the viewer's cursor.
 */
package com.cyderex.ide.ui.grid.dnd;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Cursor;

public final class GridTransferDropTargetListener
  extends AbstractTransferDropTargetListener
{
    /**
     * Last command returned by getCommand; handleDrop executes this one rather than asking the
     * target part again.
     */
    private Command currentCommand;

    public GridTransferDropTargetListener(EditPartViewer viewer)
    {
        super(viewer, GridTreeTransfer.INSTANCE);
    }
    
    @Override
    protected Request createTargetRequest() 
    {
        GridTransferRequest request = new GridTransferRequest();
        // The dragged objects come from the transfer singleton and must be a structured selection,
        // or the cast fails.
        request.setSourceSelection((IStructuredSelection) GridTreeTransfer.INSTANCE.getObject());
        return request;
    }
    
    @Override
    protected void updateTargetRequest() 
    {
        GridTransferRequest request = (GridTransferRequest)getTargetRequest();
        request.setLocation(getDropLocation());
    }
    
    @Override
    protected Command getCommand()
    {
        this.currentCommand = super.getCommand();
        return this.currentCommand;
    }
    
    @Override
    public void dragLeave(DropTargetEvent event)
    {
        super.dragLeave(event);
        setCursor(null);
        try {
          ((DropTarget)event.widget).getControl().redraw();
        }
        catch (Throwable t) {
          Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
        }
    }
    
    @Override
    public void drop(DropTargetEvent event) {
      // Keeps the field at the command held when the drop began, whatever the superclass drop does
      // while unloading.
      Command bkCmd = this.currentCommand;
      super.drop(event);
      this.currentCommand = bkCmd;
      setCursor(null);
    }
    
    @Override
    protected void handleDrop() 
    {
        updateTargetRequest();
        updateTargetEditPart();
        
        if (getTargetEditPart() != null && this.currentCommand != null && this.currentCommand.canExecute()) {
            getViewer().getEditDomain().getCommandStack().execute(this.currentCommand);
        }
        else {
            getCurrentEvent().detail = DND.DROP_NONE;
        }

    }
    
    @Override
    protected void handleDragOver()
    {
      super.handleDragOver();
      refreshCursor();
    }
    
    private void refreshCursor() {
      setCursor(calculateCursor());
    }
    
    private void setCursor(Cursor cursor)
    {
        if (getViewer() != null)
            getViewer().setCursor(cursor);
    }
    
    private Cursor calculateCursor() 
    {
        Command command = null;
        if (getTargetEditPart() != null) {
          command = getCommand();
        }
        if (command == null || !command.canExecute()) {
          return SharedCursors.NO;
        }
        return SharedCursors.CURSOR_TREE_ADD;
    }
}
