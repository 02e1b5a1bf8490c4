/*
 * Wraps a run of elements from a cell in a new single-cell grid, as one undoable edit. The
 * constructor requires the CELL grid type and a non-empty list, and it records the grid two levels
 * above the source cell. doExecute records the sibling after the last element and builds a default
 * grid. It then detaches the elements, inserts the grid into the source cell at that sibling, and
 * re-adds the elements to the new grid's core cell. It post-updates both grids. After a redo the
 * view moves to the new grid; after an undo the outline selects the source grid.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collections;
import java.util.List;

public final class SurroundCell2CellCommand extends GrSysSurroudingCommand {

	private final IGrid sourceGrid;
	private final ICell sourceCoreCell;
	/**
	 * Not final: doExecute sets it, and handleRedone reads it to reach the grid from the last run.
	 */
	private IGrid newAddedGrid;
	private final List<IMFElement> contentsToMove;

	public SurroundCell2CellCommand(GrSysViewPageConfiguration conf,
			final ICell sourceCoreCell,
			final List<IMFElement> contentsToMove,
			final GridType targetGridType) {
		super(conf, sourceCoreCell.getRootElement());
		Preconditions.checkArgument(GridType.CELL==targetGridType);

		this.sourceCoreCell = sourceCoreCell;
		Preconditions.checkNotNull(sourceCoreCell);

		Preconditions.checkNotNull(contentsToMove);
		this.contentsToMove = Collections.unmodifiableList(contentsToMove);
		Preconditions.checkState(!contentsToMove.isEmpty());

		this.sourceGrid = (IGrid) sourceCoreCell.getParentElement().getParentElement();
		Preconditions.checkNotNull(sourceGrid);
	}

	/**
	 * View errors are logged instead of thrown, so they never escape a redo.
	 */
	protected void handleRedone() {
		try {
			UpGridAction.perform(this.newAddedGrid, conf.getGraphEditor().getMultiEditor());
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Selects the grid that held the contents, since the new grid is gone after the undo.
	 */
	protected void handleUndone() {
		try {
			SpecialPagePartsHelper.selectGridOutline(this.sourceGrid, conf.layoutViewerEditorPart);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	protected void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {

		// Read before removal, while the last element is still attached. The grid lands after
		// whatever element comes last in the list.
		final IMFElement nextSiblingElement = contentsToMove.get(contentsToMove.size()-1).getNextSiblingElement();

		this.newAddedGrid = GridSystemFixerHelper.createDefaultGrid(1, false, GridType.CELL);

		// remove from source
		for (IMFElement contentToMove : contentsToMove) {
			Operations.removeNode(contentToMove, undoOperations, redoOperations, rootElement);
		}

		// add grid
		Operations.addNode(this.newAddedGrid, this.sourceCoreCell, nextSiblingElement, false, undoOperations, redoOperations, rootElement);

		// add to target
		ICell newCoreCell = GridType.getCoreCell(this.newAddedGrid);
		// Every element goes into the single core cell returned by GridType.getCoreCell.
		for (IMFElement elementToMove : contentsToMove) {
			Operations.addNode(elementToMove, newCoreCell, null, false, undoOperations, redoOperations, rootElement);
		}

		// The new grid is updated before the source grid that now contains it.
		Operations.postUpdate(this.newAddedGrid, undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
		Operations.postUpdate(this.sourceCoreCell.getParentElement().getParentElement(), undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
	}

}
