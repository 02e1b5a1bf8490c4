package com.cyderex.commons.mf.ui.commands;

import java.util.List;
import java.util.Set;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

/**
 * Runs the post-update strategies of elements changed outside the updater (and what they ask for
 * in turn) through the model's updater; undoable. {@link #getOperationSize()} tells whether it
 * changed anything.
 */
public class InvokePostUpdateCommand extends AbstractOperationsCommand {

	private final Set<IMFElement> changedElements;

	private final boolean endSession;

	private int operationSize;

	/**
	 * @param showBusyIndicator whether the busy cursor shows while it runs
	 * @param endSession whether the updater ends the operation session of the model
	 */
	public InvokePostUpdateCommand(IMFRootElement rootElement, Set<IMFElement> changedElements,
			boolean showBusyIndicator, boolean endSession) {
		super(rootElement, showBusyIndicator);
		this.changedElements = changedElements;
		this.endSession = endSession;
	}

	@Override
	protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		MFUpdater updater = rootElement.getModelUpdater();
		updater.prepareToPostUpdate(changedElements, getClass(), debugInfo);
		RedoUndoOperations operations = updater.update(endSession);
		redoOperations.addAll(operations.getRedoOperations());
		undoOperations.addAll(0, operations.getUndoOperations());
		operationSize = operations.getRedoOperations().size();
	}

	/** How many operations the last execution made. */
	public int getOperationSize() {
		return operationSize;
	}
}
