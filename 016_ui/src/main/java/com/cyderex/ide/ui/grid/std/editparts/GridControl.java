/*
 * A value holder for one grid control: its direction type, the grid cell it belongs to, and a
 * ghost flag, all fixed at construction.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.ide.core.grid.GridCell;

class GridControl {

    public enum Type {

        DOWN, DOWN_LAST, LEFT, LEFT_LAST, NONE, RIGHT, RIGHT_LAST, UP, UP_LAST;

        public boolean isColumnControl() {
            // Up and down types count as column controls; left, right and NONE do not.
            return equals(DOWN) || equals(DOWN_LAST) || equals(UP)
                    || equals(UP_LAST);
        }

        public boolean isLastControl() {
            // True only for the four types whose names end in _LAST.
            return name().endsWith("_LAST");
        }

    }

    public final Type type;
    public final GridCell cell;
    public final boolean ghostFlag;

    public GridControl(Type type, GridCell cell, boolean ghostFlag) {
        super();
        this.type = type;
        this.cell = cell;
        this.ghostFlag = ghostFlag;
    }

}
