/*
 * Captures a cell edit part together with the insets of a proposed resize, in grid units. From the
 * cell's column, row and spans it builds a bounds rectangle. It then decides whether applying the
 * insets collapses the cell, which marks the cell for removal. Equality compares the edit part by
 * identity plus the insets and bounds.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

public final class ResizingCellInsets {

	public final AbstractCellEditPart<?> cellEditPart;
	private final Insets insets;
	private final Rectangle gridCellBounds;
	private String asString;
	public final int figureCellPadding;
	public final boolean removingCellRequired;

	ResizingCellInsets(final AbstractCellEditPart<? extends AbstractCellEditPart.ICellFigure<?>> cellEditPart, Insets insets) {
		super();
		Preconditions.checkNotNull(cellEditPart);
		Preconditions.checkNotNull(insets);
		this.cellEditPart = cellEditPart;
		// Copied so later changes to the caller's insets do not alter this object.
		this.insets = new Insets(insets);

		final GridCell gridCell = cellEditPart.getMyGridCell();
		// The rectangle is in grid units: x is the column index, y the row index, and width and
		// height are the spans.
		this.gridCellBounds = new Rectangle(gridCell.columnIndex, gridCell.rowIndex, gridCell.columnSpan,
				gridCell.rowSpan);
		// Padding is never below 2.
		this.figureCellPadding = Math.max(cellEditPart.getFigure().getGraphPadding(), 2);
		// Expanding subtracts left and top from the position and adds the opposite sides to the
		// size. A 1x1 cell with a bottom inset of -1 gets height 0, so it is empty and must be
		// removed.
		this.removingCellRequired = this.getGridCellBounds().expand(insets).isEmpty();
	}

	public Rectangle getGridCellBounds() {
		// Returns a copy because callers such as the constructor expand the result in place.
		return gridCellBounds.getCopy();
	}

	public Insets getInsets() {
		return new Insets(insets);
	}

	@Override
	public String toString() {
		// Computed once and cached; the text comes from the cell's grid item at the time of the
		// first call.
		if (asString == null) {
			asString = computeString();
			if (asString == null) {
				asString = super.toString();
			}
		}
		return asString;
	}

	private String computeString() {
		StringBuilder sb = new StringBuilder(ResizingCellInsets.class.getSimpleName());
		sb.append(' ');
		final ICell cell = cellEditPart.getModelCell();
		final GridCell gridCell = (GridCell) cellEditPart.getGridHelper().getGridItem(cell);
		sb.append(gridCell);
		sb.append("   ");
		sb.append(insets);
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// The same value for every instance, which keeps it consistent with equals.
		return ResizingCellInsets.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResizingCellInsets)) {
			return false;
		}
		ResizingCellInsets other = (ResizingCellInsets) obj;
		if (other.cellEditPart != this.cellEditPart)
			return false;
		if (!Objects.equal(other.insets, this.insets))
			return false;
		if (!Objects.equal(other.gridCellBounds, this.gridCellBounds))
			return false;
		return true;
	}

}
