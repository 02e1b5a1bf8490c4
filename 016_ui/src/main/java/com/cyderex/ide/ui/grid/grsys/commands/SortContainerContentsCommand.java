/*
 * Moves a list of elements into a target cell as one undoable edit, placed before an optional
 * sibling. The constructor requires that sibling, when given, to be a non-cell child of the
 * target. canExecute rejects an empty list, and also a list that contains the sibling. doExecute
 * first removes each element still attached to a root, then re-adds all of them in list order,
 * then post-updates the grid two levels above the target.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.model.ICell;

import java.util.List;

/**
 * In order to re-arrange the contents of a container cell the following steps are needed:
 *  1- remove all the elements to move;
 *  2- re-add them to the target cell, before the given next sibling.
 * 
 */
public final class SortContainerContentsCommand extends AbstractCommand {

	private final List<IMFElement> elementsToMove;
	private final ICell targetCell;
	private final IMFElement nextSibling;

	public SortContainerContentsCommand(
			final List<IMFElement> elementsToMove,
			final ICell targetCell,
			final IMFElement nextSibling) {
		super(targetCell.getRootElement(), false);

		this.elementsToMove = elementsToMove;
		this.targetCell = targetCell;
		Preconditions.checkNotNull(elementsToMove);
		this.nextSibling = nextSibling;
		if (nextSibling!=null) {
			Preconditions.checkArgument(!(nextSibling instanceof ICell));
			Preconditions.checkArgument(nextSibling.getParentElement()==targetCell);
		}

		setLabel("Sort container contensts");
	}

	@Override
	public boolean canExecute() {
		if (elementsToMove.isEmpty()) {
			return false;
		}
		// The sibling is the insertion anchor; if it were in the list it would be removed in the
		// first loop and could not anchor anything.
		if (nextSibling!=null && elementsToMove.contains(nextSibling)) {
			return false;
		}
		return true;
	}

	protected void doExecute(
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {

		// remove from source
		for (IMFElement elementToMove : elementsToMove) {

			// Elements already detached from any root are not removed again, but the second loop
			// still adds them.
			if (elementToMove.getRootElement()==null) {
				continue;
			}

			Operations.removeNode(elementToMove, undoOperations, redoOperations, rootElement);
		}

		// add to target
		for (IMFElement elementToMove : elementsToMove) {

			// Every add uses the same sibling, so the elements keep their list order: A then B
			// before S gives A, B, S.
			Operations.addNode(elementToMove, targetCell, nextSibling, false, undoOperations, redoOperations, rootElement);
		}

		Operations.postUpdate(targetCell.getParentElement().getParentElement(), undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
	}

}
