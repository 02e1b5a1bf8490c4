/*
 * Holds the single grid of a container item; the grid stays null until setGrid is called.
 */
package com.cyderex.ide.core.grid;

final class GridContainer extends GridItem {

	private Grid grid;
	
	public GridContainer(GridHelper gridHelper) {
		super(gridHelper);
	}

	public void setGrid(Grid grid)
	{
		if(grid==null) throw new IllegalArgumentException("Unable to add a null grid");
		this.grid = grid;
	}
	
	Grid getGrid()
	{
		return grid;
	}
	
}
