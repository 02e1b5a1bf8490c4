package com.cyderex.ide.core.grid;

/**
 * Anything contained in grid-cells is just a GridBaseItem.
 */
final class GridBaseItem extends GridItem{
	/**
	 * Holds only the helper reference and marks plain content placed inside a cell.
	 */
	public GridBaseItem(GridHelper gridHelper){
		super(gridHelper);
	}
}
