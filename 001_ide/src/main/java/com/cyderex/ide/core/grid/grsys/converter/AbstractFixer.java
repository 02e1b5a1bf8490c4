/*
 * Base for fixers that append paired undo and redo model operations for one element, whose grid
 * column count is read once at construction. Subclasses add operations in doFillOperations and
 * drop their cached grid state in invalidCachedGrid. fillOperations wraps the first and calls the
 * second only when the operation lists grew.
 */
package com.cyderex.ide.core.grid.grsys.converter;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.ide.core.grid.managers.GridSystem;

import java.util.List;

public abstract class AbstractFixer implements IFixer {
	final GridSystem	gridSystem;
	final String		modelType	= "webml";
	protected final IMFElement		columnCountOwner;
	final IMFRootElement	rootElement;
	private final int	columnCount;
	protected final boolean canBeAutomaticallyConveted;

	AbstractFixer(GridSystem gridSystem, IMFElement columnCountOwner, boolean canBeAutomaticallyConveted) {
		this.gridSystem = gridSystem;
		this.columnCountOwner = columnCountOwner;
		Preconditions.checkNotNull(this.columnCountOwner);
		this.rootElement = columnCountOwner.getRootElement();
		Preconditions.checkNotNull(this.rootElement);
		// The count is captured once here, so getColumnsCount does not follow later changes to the
		// model.
		this.columnCount = gridSystem.getGridColumnCount(columnCountOwner);
		this.canBeAutomaticallyConveted = canBeAutomaticallyConveted;
	}

	protected abstract void invalidCachedGrid();
	protected abstract void doFillOperations(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IFixerPriority fixerPriority);

	final int getColumnsCount() {
		return this.columnCount;
	}

	/**
	 * Runs {@link #doFillOperations} and, if any operation was added, invalidates the cached grid.
	 */
	@Override
	public final boolean fillOperations(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IFixerPriority fixerPriority) {
		long t = System.currentTimeMillis();
		try {
			int oldRedoSize = redoOperations.size();
			int oldUndoSize = undoOperations.size();
			// Undo and redo lists must have equal length on entry, otherwise checkState throws
			// IllegalStateException.
			Preconditions.checkState(oldRedoSize == oldUndoSize);
			doFillOperations(undoOperations, redoOperations, fixerPriority);
			int newRedoSize = redoOperations.size();
			int newUndoSize = undoOperations.size();
			Preconditions.checkState(newRedoSize == newUndoSize);
			// A change is detected by list size alone: 4 entries before and 6 after returns true
			// and triggers invalidation, while equal sizes return false.
			boolean changed = oldRedoSize != newRedoSize;
			if (changed) {
				invalidCachedGrid();
			}
			return changed;
		} finally {
			if ("".equals("2")) {
				long deltaT = System.currentTimeMillis() - t;
				if (deltaT > 6) {
					System.out.println("AbstractFixer.fillOperations():" + fixerPriority + " in " + deltaT);
				}
			}
		}

	}

}
