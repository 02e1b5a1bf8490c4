/*
 * Holds an in-memory index of one grid model as parallel [row][column] arrays: grid cells, model
 * cells, hidden flags and the master cell that covers each position. The constructor marks every
 * position visible with no master. Package code then fills the arrays through set, setModel and
 * setHidden. setModel also records each model cell's coordinates, so getGridCell and getMasterCell
 * work only for model cells registered that way.
 */
package com.cyderex.ide.core.grid;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class Grid extends GridItem
{
	/**
	 * Fixed at construction; zero is allowed and gives a grid with no positions.
	 */
	public final int rowCount,columnCount;
	
	/**
	 * First index refers to row.
	 */
	private final GridCell[][] cells;
	/**
	 * Indexed with [row][col]
	 */
	private final ICell[][] cellModels;
	/**
	 * True where a position is covered by a spanning cell rather than holding its own.
	 */
	private final boolean[][] hidden;
	/**
	 * For each position, the cell whose span covers it; null until setHidden assigns one.
	 */
	private final GridCell[][] gridMasterCells;
	public final IGrid modelGrid;

	/**
	 * Reverse lookup from model cell to its position, filled only by setModel; a model cell set
	 * twice keeps its latest position.
	 */
	private final Map<ICell, Coordinates> coordinatesMap = Maps.newHashMap();
	
	public Grid(GridHelper gridHelper, int rowCount, int colCount, IGrid modelGrid)
	{
		super(gridHelper);
		// Negative sizes are rejected before the arrays are allocated, since array creation would
		// fail on them anyway.
		if(rowCount<0) throw new IllegalArgumentException("Invalid number of rows: "+rowCount);
		if(colCount<0) throw new IllegalArgumentException("Invalid number of column: "+colCount);
		this.modelGrid = modelGrid;
		// A null modelGrid is rejected with a NullPointerException even though the field has
		// already been assigned.
		Preconditions.checkNotNull(modelGrid);
		this.rowCount = rowCount;
		this.columnCount = colCount;
		cells = new GridCell[rowCount][colCount];
		cellModels = new ICell[rowCount][colCount];
		hidden = new boolean[rowCount][colCount];
		gridMasterCells = new GridCell[rowCount][colCount];
		
		for(int r=0;r<rowCount;r++)
			for(int c=0;c<colCount;c++)
				setHidden(r,c, false, null);
	}
	
	
	/**
	 * Fails with a NullPointerException naming the position when no master cell was recorded
	 * there.
	 */
	public GridCell getGridMasterCell(int rowIndex, int colIndex) {
		GridCell gridMasterCell = gridMasterCells[rowIndex][colIndex];
		Preconditions.checkNotNull(gridMasterCell, "Master cell not found at [%s,%s]", rowIndex, colIndex);
		return gridMasterCell;
	}

	
	/**
	 * A cell spanning 2 rows by 2 columns is master of four positions but appears once in the
	 * returned set, because duplicates collapse.
	 */
	public Collection<GridCell> getGridMasterCells() {
		Set<GridCell> set = Sets.newHashSet();
		for(int r=0;r<rowCount;r++)
			for(int c=0;c<columnCount;c++) {
				GridCell gridMasterCell = gridMasterCells[r][c];
				if (gridMasterCell != null) {
					set.add( gridMasterCell );
				}
			}
		return set;
	}


	/**
	 * Sets the hidden flag and the covering master together, so both stay in step for each
	 * position.
	 */
	void setHidden(int rowIndex, int columnIndex, boolean hiddenFlag, GridCell gridMasterCell) {
		hidden[rowIndex][columnIndex] = hiddenFlag;
		gridMasterCells[rowIndex][columnIndex] = gridMasterCell;
	}


	/**
	 * Combines the coordinate lookup with the master lookup; an unregistered cell or a missing
	 * master is logged and gives null instead of an exception.
	 */
	public GridCell getMasterCell(ICell modelCell) {
		try {
			Coordinates coordinates = coordinatesMap.get(modelCell);
			Preconditions.checkNotNull(coordinates);
			return getGridMasterCell(coordinates.rowIndex, coordinates.columnIndex);
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			return null;
		}
	}

	
	/**
	 * An out-of-range index is logged and reported as hidden, so callers treat invalid positions
	 * as unusable.
	 */
	public boolean isHidden(int rowIndex, int columnIndex)
	{
		try {
			return hidden[rowIndex][columnIndex];
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			// Just to be on the safe side
			return true; 
		}
	}
	
	/**
	 * Unlike isHidden, this throws ArrayIndexOutOfBoundsException for indexes outside the grid and
	 * returns null for positions never set.
	 */
	public GridCell get(int rowIndex, int columnIndex)
	{
		return cells[rowIndex][columnIndex];
	}
	
	public ICell getModel(int rowIndex, int columnIndex)
	{
		return cellModels[rowIndex][columnIndex];
	}
	

	/**
	 * @param rowIndex
	 * @param columnIndex
	 * @param cell
	 * @pre cell!=null
	 */
	void set(int rowIndex, int columnIndex, GridCell cell){
		if(cell==null) throw new IllegalArgumentException("Unable to set a null cell");
		cells[rowIndex][columnIndex] = cell;
	}
	
	
	/**
	 * @param rowIndex
	 * @param columnIndex
	 * @param cellModel
	 * @pre cellModel!=null
	 */
	void setModel(int rowIndex, int columnIndex, ICell cellModel){
		if(cellModel==null) throw new IllegalArgumentException("Unable to set a null cell model");
		cellModels[rowIndex][columnIndex] = cellModel;
		// Registering the coordinates here is what makes the later lookups by model cell possible.
		coordinatesMap.put(cellModel, new Coordinates(rowIndex, columnIndex));
	}
	
	
	/**
	 * 
	 * @param cell
	 * @return
	 * @pre cell is found
	 */
	public GridCell getGridCell(ICell cell) {
		Coordinates coordinates = coordinatesMap.get(cell);
		// Fails with a NullPointerException when the model cell was never passed to setModel.
		Preconditions.checkNotNull(coordinates);
		return get(coordinates.rowIndex, coordinates.columnIndex);
	}
	
	
	/**
	 * Value type for a grid position; equals compares row and column.
	 */
	private static final class Coordinates {
		public final int rowIndex,columnIndex;

		private Coordinates(int rowIndex, int columnIndex) {
			super();
			this.rowIndex = rowIndex;
			this.columnIndex = columnIndex;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj instanceof Coordinates) {
				Coordinates that = (Coordinates)obj;
				if (this.rowIndex != that.rowIndex)
					return false;
				if (this.columnIndex != that.columnIndex)
					return false;
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Objects.hashCode boxes each int and hashes it, so the result mixes both indexes with
			// XOR.
			return Objects.hashCode(rowIndex) ^ Objects.hashCode(columnIndex);
		}

		@Override
		public String toString() {
			return "(" + rowIndex + ", " + columnIndex + ")";
		}

	}

}
