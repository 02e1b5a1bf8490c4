/*
 * Repairs a grid model and, through recursion, the grids nested in its cells, by appending
 * matching undo and redo operations to the lists the caller passes in. doFillOperations first
 * drops rows that have no children, then does only the work of the step it is given: structure,
 * column count, merging of empty cells, container cleanup, wrapping or cell cleanup. Most steps
 * return right after recording a change, so the remaining steps and sub-grids are left for a later
 * call. Steps that need a layout view build a Grid through GridHelper and cache it per step, and
 * wrapWithGridCellType moves a location's attributes and children into a new single-cell grid.
 */
package com.cyderex.ide.core.grid.grsys.converter;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Handles one grid model; each sub-grid gets its own GridFixer instance, so the cached Grid is
 * never shared between nesting levels.
 */
public final class GridFixer extends AbstractFixer {

	/**
	 * Steps are compared by reference (==) against the fixerPriority argument in doFillOperations,
	 * so a caller must pass these exact instances.
	 */
	public static IFixer.Step FIX_GRID_STRUCTURE
		= new IFixer.Step("FIX_GRID_STRUCTURE");
	public static IFixer.Step SPLIT_AND_MERGE_EMTPY_CELLS
		= new IFixer.Step("SPLIT_AND_MERGE_EMTPY_CELLS");
	public static IFixer.Step FIX_COLUMN_COUNT
		= new IFixer.Step("FIX_COLUMN_COUNT");
	public static IFixer.Step WRAP_WITH_GRID_CELLTYPE
		= new IFixer.Step("WRAP_WITH_GRID_CELLTYPE");
	public static IFixer.Step REMOVE_USELESS_GRID_ATTRIBUTES_N_CHILDREN_UNDER_GRID_CONTAINER
		= new IFixer.Step("REMOVE_USELESS_GRID_ATTRIBUTES_N_CHILDREN_UNDER_GRID_CONTAINER");
	public static IFixer.Step CLEANUP_CELLS
		= new IFixer.Step("CLEANUP_CELLS");

	/**
	 * Layout cell used only by the merge step: it is built with rowspan and colspan of 1, so the
	 * merge scan sees each empty cell as one slot whatever span attributes it carries.
	 */
	private static final class _EmptyGridCell extends GridCell {

		public _EmptyGridCell(GridHelper gridHelper, ICell modelCell, int rowIndex,
			int columnIndex, Grid parentGrid) {
			super(gridHelper, modelCell, rowIndex, columnIndex, parentGrid, 1, 1); // rowspan = colspan = 1
			// Any cell that is not empty, or whose parent grid type is not GRID, is rejected with
			// IllegalArgumentException; instanceGridCell checks the same condition before creating
			// one.
			Preconditions.checkArgument(modelCell.isEmpty() && GridType.GRID == GridType.getParentGridType(modelCell));
		}

		@Override
		public String toString() {
			return super.toString() + " for " + SPLIT_AND_MERGE_EMTPY_CELLS;
		}

	}

	private final IGrid gridModel;

	/**
	 * Type of gridModel itself; CELL and GRID select different branches in doFillOperations.
	 */
	private final GridType gridType;

	/**
	 * Null unless gridModel sits directly in an ICell, which keeps the container cleanup step from
	 * running for such grids.
	 */
	private final GridType parentGridType;

	/**
	 * The cached layout view and the step it was built for; getGrid rebuilds when these differ,
	 * and invalidCachedGrid clears both.
	 */
	private Grid grid;

	private IFixer.IFixerPriority gridMaker;

	private final IGenericPanelLike fGenericPageLike;

	/**
	 * canBeAutomaticallyConveted is passed on to wrapWithGridCellType and to every sub-grid fixer
	 * created while recursing.
	 */
	public GridFixer(GridSystem gridSystem, IGrid gridModel, IGenericPanelLike genericPageLike, boolean canBeAutomaticallyConveted) {
		super(gridSystem, gridModel, canBeAutomaticallyConveted);
		this.gridModel = Preconditions.checkNotNull(gridModel);
		gridType = GridType.getType(gridModel);
		IMFElement parent = gridModel.getParentElement();
		// parentGridType is set only when the parent of gridModel is an ICell. Otherwise it stays
		// null and the container cleanup step does not run for this grid.
		if (parent instanceof ICell) {
			parentGridType = GridType.getParentGridType((ICell) parent);
		} else
			parentGridType = null;
		fGenericPageLike = genericPageLike;
		Preconditions.checkNotNull(genericPageLike);
	}

	@Override
	protected final void invalidCachedGrid() {
		gridMaker = null;
		grid = null;
	}

	/**
	 * Returns the cached Grid only when it was built for the same step; a different step or a
	 * cleared cache causes a rebuild, since the merge step builds empty cells differently from the
	 * other steps.
	 */
	private Grid getGrid(IFixer.IFixerPriority fixerPriority) {
		Preconditions.checkNotNull(fixerPriority);
		if (gridMaker != fixerPriority)
			invalidCachedGrid();
		if (grid == null) {
			grid = createGrid(fixerPriority);
			gridMaker = fixerPriority;
			Preconditions.checkNotNull(grid);
		}
		return grid;
	}

	private Grid createGrid(IFixer.IFixerPriority fixerPriority) {
		final boolean useEmptyGridCell = SPLIT_AND_MERGE_EMTPY_CELLS == fixerPriority;
		final Set<IMFElement> invalidChildren = Sets.newHashSet();
		final Set<IMFElement> validChildren = Sets.newHashSet();
		// Seeds the accepted set with columnCountOwner and the chain from gridModel up to it; if
		// columnCountOwner is not an ancestor, the walk goes on to the root and adds every
		// ancestor.
		validChildren.add(columnCountOwner);
		for (IMFElement parent = gridModel; parent != null;) {
			validChildren.add(parent);
			parent = parent.getParentElement();
			if (parent == columnCountOwner)
				break;
		}
		GridHelper gridHelper;
		gridHelper = new GridHelper(fGenericPageLike) {

			// empty cells under a grid get a fixed 1x1 span while splitting and merging
			@Override
			protected GridCell instanceGridCell(ICell modelCell, int rowIndex,
				int colIndex, Grid parentGrid) {
				return useEmptyGridCell
						&& modelCell.isEmpty()
						&& GridType.getParentGridType(modelCell) == GridType.GRID
					? new _EmptyGridCell(this, modelCell, rowIndex, colIndex, parentGrid)
					: super.instanceGridCell(modelCell, rowIndex, colIndex, parentGrid);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected Predicate<IMFElement> createChildEvaluator() {
				return new Predicate<IMFElement>() {

					@Override
					public boolean apply(final IMFElement input) {
						// An element is accepted when it or any ancestor is in validChildren; each
						// answer is memoized in one of the two sets, so later lookups in the same
						// subtree stop early. A null parent ends the recursion with false.
						if (input == null || invalidChildren.contains(input)) {
							return false;
						}
						if (validChildren.contains(input)) {
							return true;
						}
						if (apply(input.getParentElement())) {
							validChildren.add(input);
							return true;
						}
						invalidChildren.add(input);
						return false;
					}

				};
			}
		};

		// The layout built for gridModel must be the Grid of that same model, otherwise checkState
		// throws IllegalStateException.
		Grid myGrid = (Grid) gridHelper.getGridItem(gridModel);
		Preconditions.checkState(myGrid.modelGrid == gridModel);
		return myGrid;
	}

	/**
	 * The same two operation lists are handed to each recursive sub-grid fixer, so one call
	 * gathers the operations for every nested grid it reaches.
	 */
	@Override
	public void doFillOperations(final List<IMFOperation> undoOperations,
		final List<IMFOperation> redoOperations, IFixer.IFixerPriority fixerPriority) {
		int requiredColumnsCount;
		requiredColumnsCount = getColumnsCount();
		List<IRow> rows = gridModel.getRowList();
		// empty rows
		for (Iterator<IRow> rowIterator = rows.iterator(); rowIterator.hasNext();) {
			IRow row = rowIterator.next();
			// A row without children is removed from rows as well as queued for removal, so no
			// step below sees it; this cleanup runs whatever the step.
			if (!row.hasChildren()) {
				rowIterator.remove();
				Operations.removeNode(row, undoOperations, redoOperations, rootElement);
			}
		}
		/*
		 * If there are more than one rows, should check the grid.
		 * First operation: leave the first one and remove all the others.
		 * The number of columns should be treated in a next step.
		 */
		if (FIX_GRID_STRUCTURE == fixerPriority
				&& GridType.CELL == gridType) {
			// else empty grid
			if (rows.isEmpty()) {
				// A CELL grid with no rows gets one default row of a single column, and the call
				// ends.
				Operations.addNode(GridSystemFixerHelper.createDefaultRow(1, true),
					gridModel,
					null,
					false,
					undoOperations,
					redoOperations,
					rootElement);
				return;
			}
			boolean changed = false;
			// For a CELL grid, the first row keeps only its first cell, forced to a rowspan and
			// colspan of 1; every other cell and every other row is queued for removal.
			IRow firstRow = rows.iterator().next();
			// remove all rows after the first one
			for (IRow row : rows) {
				if (row == firstRow) {
					List<ICell> cells = firstRow.getCellList();
					ICell firstCell = cells.iterator().next();
					for (ICell cell : cells) {
						if (cell == firstCell) {
							changed |= GridSystemFixerHelper.changeAttributeValue(cell,
								"rowspan",
								Integer.toString(1),
								undoOperations,
								redoOperations,
								rootElement);
							changed |= GridSystemFixerHelper.changeAttributeValue(cell,
								"colspan",
								Integer.toString(1),
								undoOperations,
								redoOperations,
								rootElement);
						} else {
							Operations.removeNode(cell,
								undoOperations,
								redoOperations,
								rootElement);
							changed = true;
						}
					}
				} else {
					Operations.removeNode(row, undoOperations, redoOperations, rootElement);
					changed = true;
				}
			}
			// A CELL grid must not carry a column-count layoutManager parameter, so any such
			// parameter is removed as well.
			Collection<IMFElement> invalidLayoutParameters = gridModel
				.selectElements("layout:LayoutParameter[@type = 'layoutManager'][@name = 'column-count']");
			for (IMFElement param : invalidLayoutParameters) {
				Operations.removeNode(param, undoOperations, redoOperations, rootElement);
				changed = true;
			}
			if (changed)
				return;
		}
		if (FIX_GRID_STRUCTURE == fixerPriority
				&& GridType.GRID == gridType) {
			// else empty grid
			if (rows.isEmpty()) {
				// An empty GRID gets one default row with requiredColumnsCount cells, and the call
				// ends.
				Operations.addNode(GridSystemFixerHelper.createDefaultRow(requiredColumnsCount, true),
					gridModel,
					null,
					false,
					undoOperations,
					redoOperations,
					rootElement);
				return;
			}
		}
		/*
		 * Second operation: set the number of columns.
		 */
		if (FIX_COLUMN_COUNT == fixerPriority
				&& GridType.GRID == gridType) {
			Grid myGrid = getGrid(fixerPriority);
			Preconditions.checkNotNull(myGrid);
			boolean changed = false;
			for (IRow row : rows) {
				List<ICell> cells = row.getCellList();
				int cellsSize = cells.size();
				// Rows already at the required count are skipped; any other row marks the step as
				// changed.
				if (cellsSize == requiredColumnsCount) {
					continue;
				}
				changed = true;
				if (cellsSize < requiredColumnsCount) {
					// Integer division spreads the gap evenly over the existing cells: 12 required
					// with 5 cells gives (12-5)/5 = 1 extra per cell, while 3 required with 2
					// cells gives 0, leaving the whole gap to the end of the row.
					int avgContributor = (requiredColumnsCount - cellsSize) / cellsSize;
					for (ICell cell : cells) {
						GridSystemFixerHelper.addCells(avgContributor, cell, undoOperations, redoOperations, rootElement);
						// The colspan grows by the same amount only when the master cell lives in
						// this row; a cell whose master is in another row leaves that master
						// unchanged.
						GridCell gridMasterCell = myGrid.getMasterCell(cell);
						Preconditions.checkNotNull(gridMasterCell);
						if (gridMasterCell.modelCell.getParentElement() == row) {
							int newColumnSpan = GridCell.getSpan(gridMasterCell.modelCell, false) + avgContributor;
							GridSystemFixerHelper.changeAttributeValue(gridMasterCell.modelCell,
								"colspan",
								Integer.toString(newColumnSpan),
								undoOperations,
								redoOperations,
								rootElement);
						}
					}
					// The row's cells are read again after the additions, and whatever is still
					// missing goes next to the last cell; if each of 5 cells gained one, 12 - 10 =
					// 2 remain.
					List<ICell> currentCells = Lists.newArrayList(row.getCellList());
					int currentCellsCellsSize = currentCells.size();
					int remaingMissingCellsCount = requiredColumnsCount - currentCellsCellsSize;
					if (remaingMissingCellsCount > 0)
						GridSystemFixerHelper.addCells(remaingMissingCellsCount,
							currentCells.get(currentCellsCellsSize - 1),
							undoOperations,
							redoOperations,
							rootElement);
				} else {
					// remove overflowing cells
					for (int removeIndex = requiredColumnsCount; removeIndex < cellsSize; ++removeIndex) {
						ICell cellToRemove = cells.get(removeIndex);
						Operations.removeNode(cellToRemove,
							undoOperations,
							redoOperations,
							rootElement);
					}
					// cut last cell-span over the limit
					int cellIndex = 0;
					// Only the first cell whose colspan exceeds requiredColumnsCount minus its
					// position is cut to that limit: with 4 required and spans 1, 1, 3, the third
					// cell may span at most 4 - 2 = 2, so its colspan becomes 2.
					for (ICell cell : row.getCellList()) {
						int columnSpan = GridCell.getSpan(cell, false);
						int maxAvailableSpan = requiredColumnsCount - cellIndex;
						if (columnSpan <= maxAvailableSpan) {
							++cellIndex;
							continue;
						}
						GridSystemFixerHelper.changeAttributeValue(cell,
							"colspan",
							Integer.toString(maxAvailableSpan),
							undoOperations,
							redoOperations,
							rootElement);
						break;
					}
				}
			}
			if (changed)
				return;
		}
		/*
		 * Now the number of columns is assumed correct.
		 */
		// group adjacent empty cells of each row in one cell
		if (SPLIT_AND_MERGE_EMTPY_CELLS == fixerPriority
				&& GridType.GRID == gridType) {
			Grid myGrid = getGrid(fixerPriority);
			Preconditions.checkNotNull(myGrid);
			// getAllEmptyGroups marks which grid slots belong to empty cells; the scan below walks
			// that marking row by row.
			Squares.SquaresGroups.SquaresGroup allEmptyGroups = Squares.SquaresGroups.getAllEmptyGroups(myGrid);
			boolean changed = false;
			// Each row is scanned left to right for runs of empty slots; the first cell of a run
			// gets spans of 1 and the run length, the other cells of the run get 1 and 1. For a
			// row E E X E over 4 columns, the first E gets 1 and 2, the second 1 and 1, X is
			// untouched and the last E, closed at the final column, gets 1 and 1.
			for (int r = 0; r < allEmptyGroups.rowCount; ++r) {
				int colspan = 0;
				ICell cellToModify = null;
				for (int c = 0; c < allEmptyGroups.columnCount; ++c) {
					ICell cell = myGrid.getModel(r, c);
					// ho una cella alla colonna c di quella riga
					if (cell == null) {
						if (colspan > 0 && c == allEmptyGroups.columnCount - 1)
							changed |= GridSystemFixerHelper.changeSpanValues(cellToModify, 1, colspan, undoOperations, redoOperations, rootElement);
						continue;
					}
					boolean isEmptyCell = allEmptyGroups.has(r, c);
					// A run starts at its first empty cell; colspan must still be zero then, or
					// checkState throws.
					if (isEmptyCell && cellToModify == null) {
						Preconditions.checkState(colspan <= 0);
						cellToModify = cell;
						Preconditions.checkNotNull(cellToModify);
					}
					if (isEmptyCell)
						++colspan;
					// A run closes on the first non-empty cell after it or at the last column; the
					// non-empty cell itself is left unchanged.
					if (colspan > 0 && (
					// non e' vuota e ho raccolto almeno una cella vuota
								!isEmptyCell
								// o questo e' l'ultimo ciclo con una cella
								// vuota
								|| c == allEmptyGroups.columnCount - 1)) {
						changed |= GridSystemFixerHelper.changeSpanValues(cellToModify, 1, colspan, undoOperations, redoOperations, rootElement);
						colspan = 0;
						cellToModify = null;
					} else if (isEmptyCell && cell != cellToModify) {
						changed |= GridSystemFixerHelper.changeSpanValues(cell, 1, 1, undoOperations, redoOperations, rootElement);
					}
				}
			}
			if (changed)
				return;
		}
		// Operation X. Remove all useless attributes from a grid that should
		// be in a grid-container.
		if (REMOVE_USELESS_GRID_ATTRIBUTES_N_CHILDREN_UNDER_GRID_CONTAINER == fixerPriority
				&& GridType.GRID == gridType
				&& GridType.GRID == parentGridType) {
			// remove all attributes but "containerType", and all children that
			// are neither rows nor supported layoutManager parameters
			for (Attribute attr : Lists.newArrayList((List<Attribute>) ((MFElement) gridModel).getDOMElement().attributes())) {
				if (Strings.isNullOrEmpty(attr.getValue()))
					continue;
				String attributeName = attr.getQualifiedName();
				if ("containerType".equals(attributeName))
					continue;
				GridSystemFixerHelper.changeAttributeValue(gridModel,
					attributeName,
					null,
					undoOperations,
					redoOperations,
					rootElement);
			}
			// Rows are kept, and so are layoutManager parameters whose name the grid system
			// supports; every other child is queued for removal. This step does not return, so the
			// cell loop below still recurses into sub-grids.
			for (IMFElement child : gridModel.selectElements("*")) {
				if (child instanceof IRow)
					continue;
				if (child instanceof ILayoutParameter
						&& "layoutManager".equals(child.valueOf("@type"))
						&& gridSystem.supportLayoutParameterName(child.valueOf("@name")))
					continue;
				Operations.removeNode(child, undoOperations, redoOperations, rootElement);
			}
		}
		// Full depth create Grid structures with masters and slaves
		for (IRow row : rows) {
			for (ICell cell : row.getCellList()) {
				/*
				 * Operation X. Wrap CELLs that should be wrapped; stop as soon as
				 * one cell has been wrapped.
				 */
				if (WRAP_WITH_GRID_CELLTYPE == fixerPriority
						&& wrapWithGridCellType(cell,
							undoOperations,
							redoOperations,
							rootElement, canBeAutomaticallyConveted))
					return;
				// else if cell seems an empty dummy cell, clean it!
				if (CLEANUP_CELLS == fixerPriority
						&& GridType.GRID == GridType.getParentGridType(cell)
						&& cell.isEmpty()) {
					Grid myGrid = getGrid(fixerPriority);
					Preconditions.checkNotNull(myGrid);
					// A slave cell, whose master is another model cell, is always cleaned; a
					// master cell is cleaned only when it holds exactly one sub-grid of type CELL.
					GridCell gridMasterCell = myGrid.getMasterCell(cell);
					boolean toBeClean = false;
					if (gridMasterCell.modelCell != cell) {
						// slave
						toBeClean = true;
					} else {
						List<IGrid> subGrids = cell.getGridList();
						if (subGrids.size() == 1
								&& GridType.CELL == GridType.getType(subGrids.iterator().next()))
							toBeClean = true;
					}
					if (toBeClean) {
						// rimuovi tutti gli attributi che non sono di
						// riferimento, ovvero diversi da rowspan e colspan E
						// che non sono vuoti!
						// rimuovi tutti i figli di cell
						boolean changed = false;
						Element element = ((MFElement) cell).getDOMElement();
						@SuppressWarnings("unchecked")
						List<Attribute> cellAttributes = Elements.attributes(element);
						// Every attribute other than rowspan and colspan that has a non-empty
						// value is cleared, then every child element is queued for removal; the
						// call ends only when one of these reported a change.
						for (Attribute attribute : cellAttributes) {
							String attrName = attribute.getQualifiedName();
							String attrValue = attribute.getValue();
							if (!"rowspan".equals(attrName)
									&& !"colspan".equals(attrName)
									&& !Strings.isNullOrEmpty(attrValue)) {
								changed |= GridSystemFixerHelper.changeAttributeValue(cell,
									attrName,
									null,
									undoOperations,
									redoOperations,
									rootElement);
							}
						}
						for (Iterator<IMFElement> iterator = cell.selectElements("*")
								.iterator(); iterator.hasNext();) {
							IMFElement child = iterator.next();
							changed |= Operations.removeNode(child,
								undoOperations,
								redoOperations,
								rootElement);
						}
						if (changed)
							return;
					}
				}
				/*
				 * Keep only the first grid found in the sub-pages of the cell, then
				 * fix all the sub-grids recursively.
				 */
				List<IGrid> subGrids = cell.getGridList();
				// subGrids starts from the cell's direct grids; the first grid found across all
				// sub-pages is added to it, and any further ones are queued for removal.
				boolean foundGrid = false;
				for (ISubPage subPage : cell.getSubPageList()) {
					for (IGrid subGrid : subPage.getGridList()) {
						if (!foundGrid) {
							foundGrid = true;
							subGrids.add(subGrid);
						} else {
							Operations.removeNode(subGrid,
								undoOperations,
								redoOperations,
								rootElement);
						}
					}
				}
				for (IGrid subGrid : subGrids) {
					// Each sub-grid gets a new fixer with the same step and the same operation
					// lists, so its cache is separate and its changes land in the same undo and
					// redo sequence.
					GridFixer gridFixer = new GridFixer(this.gridSystem, subGrid, fGenericPageLike, canBeAutomaticallyConveted);
					gridFixer.doFillOperations(undoOperations, redoOperations, fixerPriority);
				}
			}
		}
	}

	/**
	 * Since && binds tighter than ||, invalid children trigger a wrap only for a non-empty
	 * location, while unavailable attributes always do. Returns true once the wrap is recorded; a
	 * location that needs wrapping but has no movable attribute or child logs an error and returns
	 * false, as does a location that needs no wrapping.
	 */
	static boolean wrapWithGridCellType(ILayoutLocation layoutLocation,
		List<IMFOperation> undoOperations,
		List<IMFOperation> redoOperations,
		IMFRootElement rootElement,
		boolean canBeAutomaticallyConveted) {
		// If has the children without the correct parent chain to a
		// "rows" or if has attributes that an empty cell cannot have.
		if (GridType.hasInvalidChildren(layoutLocation) && !layoutLocation.isEmpty()
				|| GridType.hasUnavailableAttributes(layoutLocation)) {
			boolean changed = false;
			// Wrap story. First step:
			// + create a grid that has all the attributes from the cell
			MFElement newGrid = (MFElement) GridSystemFixerHelper.createDefaultGrid(1, false, GridType.CELL);
			MFElement newCell = (MFElement) GridType.getCoreCell((IGrid) newGrid);
			// + move the attributes
			// The attributes are copied, since changing them while iterating
			// the live list would break the iteration.
			List<Attribute> attributes = Lists.newArrayList(((MFElement) layoutLocation).getDOMElement()
				.attributes());
			// Each non-empty attribute is cleared on the location and set on the new cell, except
			// a custom location's name and the spans, which stay on the location.
			for (Attribute attribute : attributes) {
				String attrName = attribute.getQualifiedName();
				String attrValue = attribute.getValue();
				if (Strings.isNullOrEmpty(attrValue))
					continue;
				// Don't remove name of a
				// custom location!
				if (layoutLocation instanceof ICustomLocation
						&& "name".equals(attrName))
					continue;
				// spans stay on the wrapped location
				if ("colspan".equals(attrName)
						|| "rowspan".equals(attrName))
					continue;
				GridSystemFixerHelper.changeAttributeValue(layoutLocation,
					attrName,
					null,
					undoOperations,
					redoOperations,
					rootElement);
				GridSystemFixerHelper.changeAttributeValue(newCell,
					attrName,
					attrValue,
					undoOperations,
					redoOperations,
					rootElement);
				changed = true;
			}
			// + remove the children and move them into the grid
			for (IMFElement element : layoutLocation.selectElements("*")) {
				Operations.removeNode(element, undoOperations, redoOperations, rootElement);
				Operations.addNode(element, newCell, null, false, undoOperations, redoOperations, rootElement);
				changed = true;
			}
			// The new grid is attached to the location only after the moves are recorded, so the
			// location ends up holding the grid that now carries the moved content.
			if (changed)
				Operations.addNode(newGrid, layoutLocation, null, false, undoOperations, redoOperations, rootElement);
			else
				Logs.logError("No changes converting:\n" + layoutLocation, WRCorePlugin.getDefault()
					.getBundle());
			return changed;
		}
		return false;
	}

}
