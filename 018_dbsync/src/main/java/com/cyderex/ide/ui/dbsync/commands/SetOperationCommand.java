/*
 * Undoable change of a sync node's operation; execute and redo apply the new operation, undo
 * restores the old one.
 */
package com.cyderex.ide.ui.dbsync.commands;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.model.SyncNode;

public class SetOperationCommand implements ICommand {

	private SyncNode node;
	private Constants.Operation oldOp;
	private Constants.Operation newOp;
	
	public SetOperationCommand( SyncNode node, Constants.Operation operation ) {
		this.node = node;
		this.newOp = operation;
		// Captured at construction, so undo restores the operation the node had then.
		this.oldOp = node.getOperation(); 
	}

	@Override
	public void dispose() {
		node = null;
	}

	@Override
	public void execute() {
		node.setOperation( newOp );
	}

	@Override
	public void redo() {
		node.setOperation( newOp );
	}

	@Override
	public void undo() {
		node.setOperation( oldOp );
	}
}
