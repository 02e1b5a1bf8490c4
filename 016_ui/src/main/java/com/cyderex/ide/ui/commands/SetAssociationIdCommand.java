/*
 * Changes the "id" attribute of one model element as an undoable command. Execute hands the change
 * to the root element's model updater and keeps the undo and redo operation lists it returns; undo
 * and redo replay those lists and reveal the element. Each of the three actions can run under an
 * SWT busy cursor.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.custom.BusyIndicator;

public class SetAssociationIdCommand extends AbstractMFCommand {

    private IMFElement modelElem;
    private String newId;
    private List<IMFOperation> undoOperations;
    private List<IMFOperation> redoOperations;
    /**
     * When true, execute, undo and redo run inside BusyIndicator.showWhile with a null display,
     * which uses the current display's busy cursor.
     */
    private boolean showBusyIndicator;

    public SetAssociationIdCommand(IMFElement modelElem, String modelId,
            EditPartViewer viewer, String newId) {
        super(modelElem);
        this.modelElem = modelElem;
        this.newId = newId;
        setEditPartViewer(viewer);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {

        if (showBusyIndicator) {
            BusyIndicator.showWhile(null, new Runnable() {

                @Override
                public void run() {
                    internalExecute();
                }
            });
        } else {
            internalExecute();
        }
    }
    
    private void internalExecute() {
        // An element without a root has no updater, so the lists stay null, nothing is revealed
        // and later undo and redo do nothing.
        if(modelElem.getRootElement() != null) {
            MFUpdater updater = modelElem.getRootElement().getModelUpdater();
            MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
            updater.prepareToSetAttribute(modelElem, "id", newId, this.getClass(), debugInfo);
            // Execute never calls executeOperations itself; the lists returned here are what undo
            // and redo replay.
            RedoUndoOperations undoRedoOperations = updater.update(true);
            redoOperations = undoRedoOperations.getRedoOperations();
            undoOperations = undoRedoOperations.getUndoOperations();
        }
        if (redoOperations != null) {
            reveal(modelElem);
        }
    }

    @Override
    public void undo() {
        if (showBusyIndicator) {
            BusyIndicator.showWhile(null, new Runnable() {
                @Override
                public void run() {
                    internalUndo();
                }
            });
        } else {
            internalUndo();
        }
    }

    private void internalUndo() {
        // A null list means execute found no root element.
        if (undoOperations != null) {
            executeOperations(undoOperations);
            endOperationSession();
            reveal(modelElem);
        }
    }

    @Override
    public void redo() {
        if (showBusyIndicator) {
            BusyIndicator.showWhile(null, new Runnable() {
                @Override
                public void run() {
                    internalRedo();
                }
            });
        } else {
            internalRedo();
        }
    }

    private void internalRedo() {
        if (redoOperations != null) {
            executeOperations(redoOperations);
            endOperationSession();
            reveal(modelElem);
        }
    }
    
}
