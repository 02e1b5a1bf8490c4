/*
 * Command that switches a SyncNode to a new Operation and restores the previous one on undo.
 */
package com.cyderex.ide.xsd.ui.commands;

import com.cyderex.ide.xsd.ui.Operation;
import com.cyderex.ide.xsd.ui.model.SyncNode;

public class SetOperationCommand implements ICommand {
	
	private SyncNode node;
	private Operation oldOp;
	private Operation newOp;

	
	/**
	 * The previous operation is read here rather than in execute, so the node must still hold it
	 * when the command is created.
	 */
	public SetOperationCommand(SyncNode node, Operation operation) {
		super();
		this.node = node;
		this.newOp = operation;
		this.oldOp = node.getOperation();
	}

	public void dispose() {
		node = null;

	}

	public void execute() {
		node.setOperation(newOp);

	}

	public void redo() {
		node.setOperation(newOp);

	}

	public void undo() {
		node.setOperation(oldOp);
		
		
	}

}
