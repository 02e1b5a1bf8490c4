package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;

/**
 * One undo step made of model operations that the caller has already run: execute only closes
 * the session, undo runs the undo operations and redo the redo operations, each in list order.
 * (Not the same thing as the parts' ICommand composites of 010_ui, 018_dbsync and 022_ui.)
 */
public class CompositeCommand extends AbstractMFCommand {

	private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

	private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();

	public CompositeCommand() {
		super();
	}

	public CompositeCommand(IMFElement element) {
		super(element);
	}

	public void addRedoOperations(Collection<? extends IMFOperation> operations) {
		redoOperations.addAll(operations);
	}

	public void addUndoOperations(Collection<? extends IMFOperation> operations) {
		undoOperations.addAll(operations);
	}

	public boolean isEmptyCommand() {
		return redoOperations.isEmpty() && undoOperations.isEmpty();
	}

	@Override
	public void execute() {
		endOperationSession();
	}

	@Override
	public void undo() {
		for (IMFOperation operation : undoOperations) {
			operation.execute();
		}
		endOperationSession();
	}

	@Override
	public void redo() {
		for (IMFOperation operation : redoOperations) {
			operation.execute();
		}
		endOperationSession();
	}
}
