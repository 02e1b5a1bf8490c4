/*
 * Draws a grid cell as an opaque box that holds child figures in one column, with 6-pixel margins
 * and 4-pixel spacing. refreshVisuals reads the cell's column and row span from the grid helper
 * and passes them to the parent as a GridData constraint. The figure's preferred size grows with
 * the same spans, so a spanned cell stays proportionally large. Children are placed through
 * LocationLayoutEditPolicy. The cell can be dragged but not resized, and it has no component
 * policy, so it offers no delete.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IWebMLElement;

import org.apache.commons.lang.StringUtils;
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

public final class CellEditPart extends GridItemEditPart {

	public static final Color BG_COLOR = ColorConstants.lightGray;
	public static final Color FG_COLOR = ColorConstants.black;
	private static final Color BG_COLOR_WITH_CELL_LAYOUT = new Color(null,
			255, 223, 191);

	public CellEditPart() {
		super(true);
	}

	@Override
	protected IFigure createFigure() {
		boolean ghostFlag = getModel() instanceof IWebMLElement
				&& !belongToPage();
		return new CellFigure((ICell) this.getModel(), ghostFlag);
	}

	@Override
	protected final void createEditPolicies() {
		installEditPolicy("PrimaryDrag Policy", new NonResizableEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE,
				new LocationLayoutEditPolicy());
	}

	@Override
	protected void refreshVisuals() {
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spans are read only for ICell models; for any other model the constraint keeps the
		// GridData defaults of one column and one row.
		if(getModel() instanceof ICell) {
			GridCell gridCell = getGridHelper().getGridItem(
					(IWebMLElement) getModel());
			gd.horizontalSpan = gridCell.columnSpan;
			gd.verticalSpan = gridCell.rowSpan;
		}
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(),
				gd);
	}

	public static final class CellFigure extends Figure {
		private ICell cell;

		public CellFigure(ICell cell, boolean ghostFlag) {
			super();
			this.cell = cell;
			setOpaque(true);
			if(!StringUtils.isBlank(this.cell.valueOf("@layout:cellLayout")))
				setBackgroundColor(BG_COLOR_WITH_CELL_LAYOUT);
			else
				setBackgroundColor(BG_COLOR);
			setForegroundColor(ghostFlag ? ColorConstants.gray : FG_COLOR);
			setBorder(ghostFlag ? AbstractLayoutElementEditPart.GRAY_LINE_BORDER
					: AbstractLayoutElementEditPart.VALID_BORDER);

			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 1;
			gridLayout.marginWidth = 6;
			gridLayout.marginHeight = 6;
			gridLayout.horizontalSpacing = 4;
			gridLayout.verticalSpacing = 4;
			setLayoutManager(gridLayout);
		}

		@Override
		public final Dimension getPreferredSize(int wHint, int hHint) {
			Dimension dim = super.getPreferredSize(wHint, hHint);
			// Sets a minimum of 100 pixels per spanned column and 30 per spanned row. A cell
			// spanning 2 columns and 3 rows is at least 200 by 90, while larger content keeps its
			// own size.
			int colSpan = GridCell.getSpan(cell, false);
			int rowSpan = GridCell.getSpan(cell, true);
			final int prefWidth = 100 * colSpan;
			if (dim.width < prefWidth) {
				dim.width = prefWidth;
			}
			final int prefHeight = 30 * rowSpan;
			if (dim.height < prefHeight) {
				dim.height = prefHeight;
			}
			return dim;
		}

	}
}
