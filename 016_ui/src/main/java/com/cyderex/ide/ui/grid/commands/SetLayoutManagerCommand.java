/*
 * Changes the layout manager attribute of a model element as an undoable command. The new value is
 * written as soon as the command is built. The old value is kept as the undo operation and the
 * applied change as the redo operation. When the value does not change, both lists stay empty and
 * canExecute returns false.
 */
package com.cyderex.ide.ui.grid.commands;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import java.util.List;

public final class SetLayoutManagerCommand extends AbstractMFCommand {
	protected final List<IMFOperation> undoOperations = Lists.newArrayList();
	protected final List<IMFOperation> redoOperations = Lists.newArrayList();

	public SetLayoutManagerCommand(final IMFElement model,
			final String newLayoutManagerId) {
		super(model.getRootElement());

		// Reads the current value as an attribute path before anything is changed.
		final String oldValue = model.valueOf("@layout:layoutManager"); //$NON-NLS-1$
		if (!oldValue.equals(newLayoutManagerId)) {
			// Inserting at the front keeps the undo operations in reverse order, should more than
			// one ever be added.
			undoOperations.add(0, new SetAttributeMFOperation(model,
					"layout:layoutManager", oldValue, //$NON-NLS-1$
					rootElem));

			final SetAttributeMFOperation op = new SetAttributeMFOperation(
					model, "layout:layoutManager", //$NON-NLS-1$
					newLayoutManagerId, rootElem);
			// The change is applied here, in the constructor, and not in execute.
			op.execute();
			redoOperations.add(op);
		}
	}

	@Override
	public final boolean canExecute() {
		return !redoOperations.isEmpty();
	}

	@Override
	public final void execute() {
		// The change was already made at construction, so execute only closes the operation
		// session.
		endOperationSession();
	}

	@Override
	public final void undo() {
		executeOperations(undoOperations);
		endOperationSession();
	}

	@Override
	public final void redo() {
		executeOperations(redoOperations);
		endOperationSession();
	}
}
