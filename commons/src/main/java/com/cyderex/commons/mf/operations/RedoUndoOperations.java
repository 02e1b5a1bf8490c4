package com.cyderex.commons.mf.operations;

import java.util.ArrayList;
import java.util.List;

/**
 * The operations of a change and those that undo it. Both lists are kept in execution order: the
 * undo operations of later changes come first.
 */
public class RedoUndoOperations {

	private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

	private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();

	public RedoUndoOperations() {
	}

	public final List<IMFOperation> getRedoOperations() {
		return redoOperations;
	}

	public final List<IMFOperation> getUndoOperations() {
		return undoOperations;
	}

	public final void addRedoOperation(IMFOperation operation) {
		redoOperations.add(operation);
	}

	/**
	 * Undo operations added later run earlier.
	 */
	public final void addUndoOperation(IMFOperation operation) {
		undoOperations.add(0, operation);
	}

	/**
	 * Appends the given change: its redo operations run after these, its undo operations before.
	 */
	public final void addAll(RedoUndoOperations operations) {
		if (operations == null || operations == this) {
			return;
		}
		redoOperations.addAll(operations.redoOperations);
		undoOperations.addAll(0, operations.undoOperations);
	}

	public final boolean isEmpty() {
		return redoOperations.isEmpty() && undoOperations.isEmpty();
	}

	public final boolean isRedoEmpty() {
		return redoOperations.isEmpty();
	}

	public final boolean isUndoEmpty() {
		return undoOperations.isEmpty();
	}

	public final int getRedoSize() {
		return redoOperations.size();
	}

	public final int size() {
		return redoOperations.size();
	}

	public final void clear() {
		redoOperations.clear();
		undoOperations.clear();
	}

	public final void executeRedoOperations() {
		execute(redoOperations);
	}

	public final void executeUndoOperations() {
		execute(undoOperations);
	}

	public static void execute(List<? extends IMFOperation> operations) {
		for (IMFOperation operation : new ArrayList<IMFOperation>(operations)) {
			operation.execute();
		}
	}

	@Override
	public String toString() {
		return "redo=" + redoOperations + " undo=" + undoOperations;
	}
}
