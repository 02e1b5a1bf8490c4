/*
 * Draws a grid model as a panel whose cells are framed by a ring of control cells.
 * getModelChildren lists (rows+2)×(columns+2) models in row-major order. createFigure sets a grid
 * layout with columns+2 columns, so each model lands at its ring or cell position. Both methods
 * read the Grid through the helper supplied by the parent chain, and both derive the ghost flag
 * from belongToPage. That flag greys the panel and hides the control buttons.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public final class GridEditPart extends GridItemEditPart {

	public static final Color BG_COLOR = ColorConstants.buttonDarker;

	public static final Color FG_COLOR = ColorConstants.black;

	public GridEditPart() {
		super(true);
	}

	@Override
	protected List<?> getModelChildren() {
		// Every control of an inherited (ghost) grid gets this flag, so none of them shows edit
		// buttons.
		boolean ghostFlag = getModel() instanceof IWebMLElement && !belongToPage();
		Grid grid = (Grid) getGridHelper().getGridItem((IWebMLElement) getModel());
		int rowCount = grid.rowCount;
		int colCount = grid.columnCount;

		// An empty grid has no children at all, not even corner controls.
		if (rowCount == 0 || colCount == 0) {
			return Collections.emptyList();
		}

		// Worked order for 2 rows × 3 columns: NONE, DOWN, DOWN, DOWN_LAST, NONE. Then, for each
		// row, RIGHT (RIGHT_LAST on the last row), the three cells and LEFT (LEFT_LAST). Then
		// NONE, UP, UP, UP_LAST, NONE. That gives 20 slots in 5 layout columns.
		List<Object> models = new ArrayList<Object>((rowCount + 2) * (colCount + 2));
		models.add(new GridControl(GridControl.Type.NONE, null, ghostFlag));
		for (int j = 0; j < colCount; j++) {
			if (j != colCount - 1) {
				models.add(new GridControl(GridControl.Type.DOWN, grid.get(0, j), ghostFlag));
			} else {
				models.add(new GridControl(GridControl.Type.DOWN_LAST, grid.get(0, j), ghostFlag));
			}
		}
		models.add(new GridControl(GridControl.Type.NONE, null, ghostFlag));
		for (int i = 0; i < rowCount; i++) {
			if (i != rowCount - 1) {
				models.add(new GridControl(GridControl.Type.RIGHT, grid.get(i, 0), ghostFlag));
			} else {
				models.add(new GridControl(GridControl.Type.RIGHT_LAST, grid.get(i, 0), ghostFlag));
			}
			for (int j = 0; j < colCount; j++) {
				GridCell cell = grid.get(i, j);
				if (cell != null) {
					models.add(cell.modelCell);
				}
			}
			if (i != rowCount - 1) {
				models.add(new GridControl(GridControl.Type.LEFT, grid.get(i, colCount - 1), ghostFlag));
			} else {
				models.add(new GridControl(GridControl.Type.LEFT_LAST, grid.get(i, colCount - 1), ghostFlag));
			}
		}
		models.add(new GridControl(GridControl.Type.NONE, null, ghostFlag));
		for (int j = 0; j < colCount; j++) {
			if (j != colCount - 1) {
				models.add(new GridControl(GridControl.Type.UP, grid.get(rowCount - 1, j), ghostFlag));
			} else {
				models.add(new GridControl(GridControl.Type.UP_LAST, grid.get(rowCount - 1, j), ghostFlag));
			}
		}
		models.add(new GridControl(GridControl.Type.NONE, null, ghostFlag));
		return models;
	}

	@Override
	protected IFigure createFigure() {
		// create the panel
		Figure panelFigure = new Figure() {
			@Override
			public Dimension getPreferredSize( int wHint, int hHint )
			{
				Dimension dim = super.getPreferredSize(wHint, hHint);
				// Enforces a 50×30 minimum, so an empty or small grid stays visible.
				int prefWidth = 50;
				if ( dim.width < prefWidth ) {
					dim.width = prefWidth;
				}
				int prefHeight = 30;
				if ( dim.height < prefHeight )
				{
					dim.height = prefHeight;
				}
				return dim;
			}
		};
		panelFigure.setOpaque(true);

		// the background
		boolean ghostFlag = getModel() instanceof IWebMLElement && !belongToPage();
		if (!ghostFlag) {
			panelFigure.setBackgroundColor(BG_COLOR);
			panelFigure.setBorder(AbstractLayoutElementEditPart.VALID_BORDER);
		} else {
			panelFigure.setBackgroundColor(ColorConstants.gray);
			panelFigure.setBorder(AbstractLayoutElementEditPart.GRAY_LINE_BORDER);
		}

		// the layout
		GridLayout layout = new GridLayout();
		Grid grid = (Grid) getGridHelper().getGridItem((IWebMLElement) getModel());
		// The two extra columns hold the left and right control controls that getModelChildren
		// adds to each row.
		layout.numColumns = grid.columnCount + 2;
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		layout.horizontalSpacing = 2;
		layout.verticalSpacing = 2;
		panelFigure.setLayoutManager(layout);
		return panelFigure;
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new GridComponentEditPolicy());
		// The grid can be dragged but not resized.
		installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new NonResizableEditPolicy());
	}

	@Override
	protected void refreshVisuals() {
		GridData gd;
		// set the layout constraint
		gd = new GridData(SWT.FILL, 0, true, false);
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), gd);
	}
}
