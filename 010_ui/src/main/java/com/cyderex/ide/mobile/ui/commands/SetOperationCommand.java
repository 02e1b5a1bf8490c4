/*
 * Changes the sync operation of one node so that the change can be undone and redone. The previous
 * operation is read when the command is constructed, so it must be built before the node is
 * changed; undo puts that value back, and execute and redo both set the new one.
 */
package com.cyderex.ide.mobile.ui.commands;

import com.cyderex.ide.mobile.ui.Operation;
import com.cyderex.ide.mobile.ui.model.SyncNode;

public class SetOperationCommand implements ICommand {
    private SyncNode node;
    private Operation oldOp;
    private Operation newOp;

    public SetOperationCommand(SyncNode node, Operation operation) {
        this.node = node;
        this.newOp = operation;
        this.oldOp = node.getOperation();
    }

    @Override
    public void dispose() {
        // Drops the node reference. After this, the command no longer points at the node it
        // changed.
        this.node = null;
    }

    @Override
    public void execute() {
        node.setOperation(newOp);
    }

    @Override
    public void redo() {
        node.setOperation(newOp);
    }

    @Override
    public void undo() {
        node.setOperation(oldOp);
    }
}
