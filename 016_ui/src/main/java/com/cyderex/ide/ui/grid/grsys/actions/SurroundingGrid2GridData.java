/*
 * Builds, from a selection of cells in one grid, the parameters for surrounding those cells with a
 * new grid inside that grid. The static get walks the selection and collects each distinct model
 * cell and its model element. It then computes the bounding box of the cells' spans, gathers the
 * empty cells inside that box that must be split, and checks that the covered squares form one
 * rectangle. Any failing check makes get return null. The private constructor only stores and
 * null-checks these values, and buildCommand hands them to SurroundGrid2GridCommand.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.core.grid.grsys.converter.Squares.SquaresGroups.SquaresGroup;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.SurroundGrid2GridCommand;
import com.cyderex.ide.ui.grid.grsys.editparts.AbstractCellContentEditPart;
import com.cyderex.ide.ui.grid.grsys.editparts.AbstractCellEditPart;
import com.cyderex.ide.ui.grid.grsys.editparts.CellEditPartType;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ISelection;

final class SurroundingGrid2GridData extends
		AbstractSurroundingContainerData<SurroundGrid2GridCommand> {

	/**
	 * Model elements of the selected edit parts, held in a set so duplicates count once; never
	 * empty.
	 */
	private final Collection<IMFElement> elementsToSurround;
	/**
	 * Distinct selected model cells, sorted by get into reading order, row first and then column.
	 */
	private final List<ICell> cellsToMerge;
	/**
	 * Empty master cells inside the bounding box that were not selected; none of them may hold
	 * content.
	 */
	private final List<ICell> cellsToSplit;
	private final Grid parentGrid;
	private final int rowIndex;
	private final int columnIndex;
	private final int rowspan;
	private final int colspan;
	/**
	 * Column count supplied by the caller and passed through to the command; it is not read from
	 * parentGrid.
	 */
	private final int columnCount;

	private SurroundingGrid2GridData(GrSysViewPageConfiguration conf,
			Collection<IMFElement> elementsToSurround, Grid parentGrid,
			List<ICell> cellsToMerge, List<ICell> cellsToSplit, int rowIndex,
			int columnIndex, int rowspan, int colspan, int columnCount) {
		// Source and target types are both GRID; SurroundingWithContainerAction checks them
		// against the pair it dispatched on.
		super(conf, GridType.GRID, GridType.GRID);
		this.elementsToSurround = elementsToSurround;
		// checkState throws IllegalStateException on an empty collection, so an instance always
		// has something to surround.
		Preconditions.checkNotNull(elementsToSurround);
		Preconditions.checkState(!elementsToSurround.isEmpty());
		this.columnCount = columnCount;
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.rowspan = rowspan;
		this.colspan = colspan;
		this.parentGrid = parentGrid;
		Preconditions.checkNotNull(this.parentGrid);
		this.cellsToMerge = cellsToMerge;
		Preconditions.checkNotNull(this.cellsToMerge);
		this.cellsToSplit = cellsToSplit;
		Preconditions.checkNotNull(this.cellsToSplit);
	}

	@Override
	public SurroundGrid2GridCommand buildCommand() {
		try {
			return new SurroundGrid2GridCommand(this.conf,
					this.elementsToSurround, this.parentGrid, this.cellsToMerge,
					this.cellsToSplit, this.rowIndex, this.columnIndex,
					this.rowspan, this.colspan, this.targetGridType, this.columnCount);
		} catch (Throwable exception) {
			// Any failure while building the command is logged and turned into a null result.
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}
	
	static SurroundingGrid2GridData get(GrSysViewPageConfiguration conf,
			ISelection selection, int columnCount) {
		if (selection == null || selection.isEmpty()) {
			return null;
		}
		GridHelper gridHelper = null;
		Grid grid = null;
		GridCell targetGridContainer = null;
		final List<ICell> cells = Lists.newArrayList();
		final Map<ICell, Integer> flowOrderValues = Maps.newHashMap();
		final Collection<IMFElement> elementsToSurround = Sets.newHashSet();
		for (Object obj : Selections.toStructuredSelection(selection).toArray()) {
			AbstractCellEditPart<?> cellEditPart;
			if (obj instanceof AbstractCellContentEditPart) {
				@SuppressWarnings("unchecked")
				AbstractCellContentEditPart<?, ?> cellContentEditPart = (AbstractCellContentEditPart<?, ?>) obj;
				cellEditPart = cellContentEditPart.getParent();
			} else if (obj instanceof AbstractCellEditPart<?>) {
				cellEditPart = (AbstractCellEditPart<?>) obj;
			} else {
				cellEditPart = null;
			}
			// Input core cells cannot be surrounded, so one such cell or any non-cell object in
			// the selection makes get return null.
			if (cellEditPart == null
					|| CellEditPartType.INPUT_CORE_CELL == cellEditPart.type) {
				return null;
			}
			GridCell myGridCell = cellEditPart.getMyGridCell();
			if (myGridCell == null) {
				return null;
			}
			// Replaces the kept cell when the new one lies left of it or above it; later code only
			// checks that it is non-null.
			if (targetGridContainer == null) {
				targetGridContainer = myGridCell;
			} else if (myGridCell.columnIndex < targetGridContainer.columnIndex
					|| myGridCell.rowIndex < targetGridContainer.rowIndex) {
				targetGridContainer = myGridCell;
			}
			Grid myGrid = myGridCell.parentGrid;
			if (grid == null) {
				grid = myGrid;
			}
			// Every selected cell must share the first cell's grid.
			if (grid == null || grid != myGrid) {
				return null;
			}
			ICell cell = myGridCell.modelCell;
			if (cell.isEmpty()) {
				Logs.logError("Unexpected cell " + obj, WRUIPlugin.getDefault()
						.getBundle());
				return null;
			}
			// A cell selected through both its edit part and its content's edit part is recorded
			// once. Flow order example: in a 4-column grid, row 2 column 1 gives 2*4+1 = 9.
			if (!cells.contains(cell)) {
				cells.add(cell);
				Integer flowOrderValue = myGridCell.rowIndex
						* myGrid.columnCount + myGridCell.columnIndex;
				flowOrderValues.put(cell, flowOrderValue);
			}

			if (gridHelper == null) {
				gridHelper = cellEditPart.getGridHelper();
			}
			if (gridHelper == null) {
				return null;
			}
			// The model check throws instead of returning null; getData in
			// SurroundingWithContainerAction catches and logs it.
			Object model = ((EditPart) obj).getModel();
			Preconditions.checkState(model instanceof IMFElement,
					"Invalid model %s", model);
			elementsToSurround.add((IMFElement) model);
		}
		if (cells.isEmpty() || grid == null || targetGridContainer == null) {
			return null;
		}
		// The working group starts as a copy of the group from getAllEmptyGroups for the grid.
		// Each selected cell's squares are filled into a fresh group of the same family, frozen
		// and OR-ed in.
		SquaresGroup squaresGroup = Squares.SquaresGroups.getAllEmptyGroups(grid).getCopy();
		int minRow = Integer.MAX_VALUE;
		int maxRow = -1;
		int minColumn = Integer.MAX_VALUE;
		int maxColumn = -1;
		for (ICell cell : cells) {
			GridCell myGridCell = (GridCell) (Object) gridHelper.getGridItem(cell);
			minRow = Math.min(minRow, myGridCell.rowIndex);
			// maxRow and maxColumn are exclusive: a cell at row 2 with rowSpan 2 raises maxRow to
			// 4.
			maxRow = Math.max(maxRow, myGridCell.rowIndex
					+ myGridCell.rowSpan);
			minColumn = Math.min(minColumn, myGridCell.columnIndex);
			maxColumn = Math.max(maxColumn, myGridCell.columnIndex
					+ myGridCell.columnSpan);
			SquaresGroup sg = squaresGroup.getSquaresGroups().get();
			Squares.SquaresGroups.fillSquaresGroup(sg, myGridCell);
			sg.setUnmodifiable();
			squaresGroup.or(sg);
		}
		SquaresGroup mask = squaresGroup.getSquaresGroups().get();
		List<ICell> cellsToSplit = Lists.newArrayList();
		// Scans every square of the bounding box. For example, cells at (1,1) spanning 1x1 and at
		// (2,3) spanning 1x2 give rows 1..2 and columns 1..4. Each square is marked in the mask.
		// Its master cell, if neither selected nor already listed, must be empty and is queued for
		// splitting.
		for (int r = minRow; r < maxRow; r++) {
			for (int c = minColumn; c < maxColumn; c++) {
				mask.set(r, c, true);
				ICell masterCell = grid.getGridMasterCell(r, c).modelCell;
				if (!cells.contains(masterCell)
						&& !cellsToSplit.contains(masterCell)) {
					if (!masterCell.isEmpty()) {
						// ERROR: at least one cell to merge is between at
						// least two previous selected cells
						return null;
					}
					cellsToSplit.add(masterCell);
				}
			}
		}
		mask.setUnmodifiable();
		// ANDing with the frozen mask keeps only squares inside the bounding box before the
		// rectangle check.
		squaresGroup.and(mask);
		squaresGroup.setUnmodifiable();
		if (!squaresGroup.validate()) {
			// ERROR: the user choose a non-rectangular selection
			return null;
		}
		if (squaresGroup.isEmpty()) {
			// ERROR: no cells to merge
			return null;
		}
		// Sorts the merge list by the flow order values, so the command receives cells in
		// row-then-column order.
		Collections.sort(cells, new Comparator<ICell>() {

			@Override
			public int compare(ICell o1, ICell o2) {
				return flowOrderValues.get(o1).intValue()
						- flowOrderValues.get(o2).intValue();
			}
		});
		Squares.Rectangle sr = squaresGroup.toRectangle();
		Rectangle rect = new Rectangle(sr.x, sr.y, sr.width, sr.height);
		// Rectangle x and y are column and row, so y, x, height and width become row index, column
		// index, rowspan and colspan.
		return new SurroundingGrid2GridData(conf, elementsToSurround,
				grid, cells, cellsToSplit, rect.y, rect.x, rect.height,
				rect.width, columnCount);
	}
}
