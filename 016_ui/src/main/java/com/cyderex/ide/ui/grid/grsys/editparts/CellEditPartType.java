/*
 * Kinds of cell edit part; CellEditPart uses CELL_WITHOUT_GRID.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

public enum CellEditPartType {
	INVALID,
	CELL_WITHOUT_GRID,
	CELL_WITH_ONE_GRID,
	INPUT_CORE_CELL;
}
