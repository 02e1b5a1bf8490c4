/*
 * Holds a cell edit part and two non-empty rectangles with value equality. Equality uses the
 * identity of the edit part and the values of the rectangles. The string form is built once on
 * first use and cached.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.model.ICell;

import org.eclipse.draw2d.geometry.Rectangle;

public final class SplitEmptySimpleCellData {

	public final AbstractCellEditPart<?> cellEditPart;
	public final Rectangle rect1;
	public final Rectangle rect2;

	SplitEmptySimpleCellData(AbstractCellEditPart<?> cellEditPart,
			Rectangle rect1,
			Rectangle rect2) {
		this.cellEditPart = cellEditPart;
		this.rect1 = rect1;
		this.rect2 = rect2;
		Preconditions.checkNotNull(rect1);
		Preconditions.checkNotNull(rect2);
		Preconditions.checkNotNull(cellEditPart);
		// draw2d's isEmpty is true when width or height is zero or less, so each rectangle must
		// have a positive size.
		Preconditions.checkArgument(!rect1.isEmpty());
		Preconditions.checkArgument(!rect2.isEmpty());
	}

	/**
	 * Lazily filled by toString and then reused; it is not recomputed if a rectangle changes
	 * later.
	 */
	private String asString;

	@Override
	public String toString() {
		if (asString == null) {
			asString = computeString();
			if (asString == null) {
				asString = super.toString();
			}
		}
		return asString;
	}

	private String computeString() {
		StringBuilder sb = new StringBuilder(SplitEmptySimpleCellData.class.getSimpleName());
		sb.append(' ');
		ICell cell = cellEditPart.getModelCell();
		// Assumes the grid helper returns a GridCell for this cell; any other item type fails the
		// cast.
		GridCell gridCell = (GridCell) cellEditPart.getGridHelper().getGridItem(cell);
		sb.append(gridCell);
		sb.append("   ");
		sb.append(rect1);
		sb.append("|");
		sb.append(rect2);
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Every instance has the same hash. This agrees with equals but places all instances in
		// one hash bucket.
		return SplitEmptySimpleCellData.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SplitEmptySimpleCellData)) {
			return false;
		}
		SplitEmptySimpleCellData other = (SplitEmptySimpleCellData) obj;
		// The edit part is compared by identity and the rectangles by value.
		if (other.cellEditPart != cellEditPart) {
			return false;
		}
		if (!Objects.equal(other.rect1, rect1)) {
			return false;
		}
		if (!Objects.equal(other.rect2, rect2)) {
			return false;
		}
		return true;
	}

}
