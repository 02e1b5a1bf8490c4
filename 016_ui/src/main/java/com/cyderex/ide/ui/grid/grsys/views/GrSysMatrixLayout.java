package com.cyderex.ide.ui.grid.grsys.views;

/**
 * Measures of the grid-system matrix: the row tags drawn on both sides of the cells and the
 * header band above them. The grid root figure and the snap-grid origin start where they end
 * (GrSysViewPageConfiguration.GRID_INDENT_X and GRID_INDENT_Y).
 */
final class GrSysMatrixLayout {

	static final int ROWTAG_WIDTH = 10;

	static final int COLTAG_HEIGHT = 10;

	private GrSysMatrixLayout() {
	}
}
