/*
 * Moves model elements into the single grid of a grid container as one undoable model change, then
 * refreshes the grids they came from and the grid they land in. The constructor captures the
 * target grid, its grid type and each element's nearest enclosing grid up front, before any move
 * changes their parents. doExecute records remove and add operations into the undo and redo lists
 * and fills elementsToSelect. After redo or undo, selectElements opens the grid holding those
 * elements and selects them in the grid viewer. A cell given as an element is moved as a grid
 * instead: either the grid two levels above it or its single sub grid.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IGridContainer;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MoveIntoGridContainerCommand extends AbstractCommand {

	protected final GrSysViewPageConfiguration conf;
	private final Collection<IMFElement> elementsToMove;
	private final IGridContainer gridContainer;
	private final Set<IGrid> sourceGrids;
	private final IGrid targetGrid;
	private final GridType gridType;
	/**
	 * Filled by doExecute and read by selectElements after redo or undo; while it is empty,
	 * selectElements does nothing.
	 */
	private final Collection<IMFElement> elementsToSelect = Sets.newHashSet();

	public MoveIntoGridContainerCommand(Collection<IMFElement> elements,
			IGridContainer gridContainer, GrSysViewPageConfiguration conf) {
		super(gridContainer.getRootElement(), false);
		this.conf = conf;
		Preconditions.checkNotNull(conf);
		this.gridContainer = gridContainer;
		Preconditions.checkNotNull(gridContainer);
		// The container's single grid is the destination; a null result fails the check on the
		// next line with an exception.
		this.targetGrid = GridHelper.getSingleGrid(gridContainer);
		Preconditions.checkNotNull(targetGrid);
		this.gridType = GridType.getType(targetGrid);
		Preconditions.checkNotNull(elements);
		this.elementsToMove = Collections.unmodifiableCollection(elements);
		// The container may not be among the elements moved into it.
		Preconditions.checkState(!this.elementsToMove.contains(gridContainer));
		Set<IGrid> sourceGridsTemp = Sets.newHashSet();
		// Each element is walked up to its nearest enclosing grid, which is refreshed
		// after the move. An element detached from the model (null root) contributes no source
		// grid.
		for (IMFElement element : elementsToMove) {
			IMFElement e = element;
			if (e.getRootElement() != null) {
				while (e != null) {
					if (e instanceof IGrid) {
						sourceGridsTemp.add((IGrid) e);
						break;
					}

					e = e.getParentElement();
				}
			}
		}

		// Collecting into a set means a grid shared by several elements is refreshed only once in
		// doExecute.
		this.sourceGrids = Collections.unmodifiableSet(sourceGridsTemp);
	}

	/**
	 * Shows the grid holding the moved elements and selects them in the grid
	 * viewer; falls back to the target grid when they are no longer in the
	 * model.
	 */
	private void selectElements() {
		if (elementsToSelect.isEmpty()) {
			return;
		}
		final Collection<IMFElement> elements = Sets.newHashSet();
		// Only the first element in hash-set iteration order decides both the fallback and which
		// grid is opened.
		IMFElement anElementToSelect = elementsToSelect.iterator().next();
		if (anElementToSelect.getRootElement() == null) {
			anElementToSelect = this.targetGrid;
			elements.add(this.targetGrid);
		} else {
			elements.addAll(this.elementsToSelect);
		}

		IGrid grid = GridHelper.getParentGrid(anElementToSelect);
		// A CELL-type grid is skipped one level up: always when the target grid is GRID-type,
		// otherwise only when the selected element is a cell whose own parent grid is also
		// CELL-type.
		if (GridType.CELL == GridType.getType(grid)) {
			if (GridType.GRID == gridType) {
				grid = GridHelper.getParentGrid(grid);
			} else if (anElementToSelect instanceof ICell && GridType.CELL == GridType.getParentGridType((ICell) anElementToSelect)) {
				grid = GridHelper.getParentGrid(grid);
			}
		}
		UpGridAction.perform(grid, conf.getGraphEditor().getMultiEditor());

		MFScrollingGraphicalViewer editPartViewer = conf.getGridGraphicalViewer();
		editPartViewer.setSelection(SelectionHelper.createNewSelection(elements, editPartViewer));
	}

	/**
	 * Any error while restoring the selection is logged and swallowed, so it never propagates out
	 * of this callback.
	 */
	protected final void handleRedone() {
		try {
			selectElements();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	protected final void handleUndone() {
		try {
			selectElements();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * An empty element collection disables the command, including the empty set
	 * PlaceNewElementIntoGridContainerCommand passes when its pre-test fails.
	 */
	@Override
	public final boolean canExecute() {
		return !elementsToMove.isEmpty();
	}

	protected final void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Kept across iterations: for a CELL target it is resolved once to the core cell and
		// reused for every element; for a GRID target a free location is fetched or created per
		// element; for any other type it stays null and the null check below throws.
		ILayoutLocation targetLocation = null;

		for (IMFElement elementToMove : elementsToMove) {
			if (elementToMove instanceof ICell) {
				ICell cell = (ICell) elementToMove;
				// A cell whose parent grid is CELL-type moves as the element two levels above it;
				// otherwise its single sub grid moves, and a cell without one is logged and
				// skipped.
				if (GridType.CELL == GridType.getParentGridType(cell)) {
					elementToMove = cell.getParentElement().getParentElement();
				} else {
					IGrid singleGrid = GridHelper.getSingleGrid(cell);
					if (singleGrid == null) {
						Logs.logWarning("Missing single sub grid of "
								+ elementToMove, WRCorePlugin.getDefault()
								.getBundle());
						continue;
					}

					elementToMove = singleGrid;
				}

				if (!(elementToMove instanceof IGrid)) {
					Logs.logWarning("No grid " + elementToMove, WRCorePlugin
							.getDefault().getBundle());
					continue;
				}
			}

			if (GridType.CELL == gridType && targetLocation == null) {
				targetLocation = GridType.getCoreCell(targetGrid);
			} else if (GridType.GRID == gridType) {
				targetLocation = GridSystemFixerHelper
						.getOrCreateFirstFreeLocation(null, null,
								gridContainer, undoOperations, redoOperations,
								rootElement);
			}
			Preconditions.checkNotNull(targetLocation);
			// Elements without a parent are only added, with no remove operation recorded.
			if (elementToMove.getParentElement() != null) {
				Operations.removeNode(elementToMove, undoOperations,
						redoOperations, rootElement);
			}
			Operations.addNode(elementToMove, targetLocation, null, false,
					undoOperations, redoOperations, rootElement);

			IMFElement elementToSelect = elementToMove;
			if (elementToMove instanceof IGrid) {
				IGrid grid = (IGrid) elementToMove;
				// For a CELL-type grid its core cell is selected rather than the grid itself.
				if (GridType.CELL == GridType.getType(grid)) {
					elementToSelect = GridType.getCoreCell(grid);
				}
			}
			elementsToSelect.add(elementToSelect);
		}
		// All source grids are refreshed first and the target grid last, each refresh recorded
		// with the same undo and redo lists.
		for (IGrid sourceGrid : sourceGrids) {
			Operations.postUpdate(sourceGrid, undoOperations, redoOperations,
					rootElement, false, getClass(), debugInfo);
		}

		Operations
				.postUpdate(targetGrid, undoOperations, redoOperations,
						rootElement, false, getClass(), debugInfo);
	}
}
