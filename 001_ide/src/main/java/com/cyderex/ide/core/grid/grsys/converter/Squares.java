/*
 * Tracks which cells of a rows-by-columns grid are occupied, as groups of squares that can be
 * filled, combined with and, or and not, compared, checked for rectangular shape and turned back
 * into a Rectangle. A Squares instance lazily creates and caches one Square per position and owns
 * a SquaresGroups factory whose full and empty groups are frozen at construction. Each
 * SquaresGroup keeps, per row, a column bitmask and a flag for split runs, plus an emptiness flag;
 * all of these are rebuilt by notifyChanged after each real change made through set. Every other
 * mutator goes through set, while getCopy copies the arrays directly. doGetAllGroups builds a
 * frozen group from a Grid's non-empty master cells, optionally inverted to give the free cells.
 */
package com.cyderex.ide.core.grid.grsys.converter;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;

import java.util.Collections;
import java.util.Map;

public final class Squares {
    /**
     * Filled once by the static initializer at the end of the class, so lookups see every
     * constant.
     */
    private static final Map<Integer, Direction> DIRECTION_BY_CODE;

    public enum Direction {
        /**
         * Codes are distinct bit values tested with & in toRectangle; MIDDLE matches none of those
         * tests, so it leaves the default rectangle unchanged.
         */
        NONE(0), LEFT(1), RIGHT(4), TOP(8), MIDDLE(16), BOTTOM(32);

        public final int code;

        private Direction(int code) {
            this.code = code;
        }
    }

    /**
     * Resolves only the six listed codes; any other value, such as a sum like 9 for LEFT plus TOP,
     * yields null and checkNotNull throws NullPointerException.
     */
    public static final Direction getDirectionByCode(int code) {
        Direction direction = DIRECTION_BY_CODE.get(code);
        Preconditions.checkNotNull(direction, "Direction not found for code: %s", code);
        return direction;
    }
    
    /**
     * Mutable grid rectangle in column (x) and row (y) units, with width and height counted in
     * squares.
     */
    public final static class Rectangle {
        public int x;
        public int y;
        public int width;
        public int height;
        
        public Rectangle(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
        
        /**
         * Lets toRectangle collapse a caller's default rectangle without changing the caller's
         * object.
         */
        private Rectangle getCopy() {
            return new Rectangle(x, y, width, height);
        }
        
        /**
         * Exclusive bottom edge: the first row below the rectangle, e.g. y 3 and height 5 give 8.
         */
        private int bottom() {
            return y + height;
        }
        
        /**
         * Exclusive right edge, computed like bottom.
         */
        private int right() {
            return x + width;
        }

        @Override
        public String toString() {
            // getName on a nested class yields the binary name, so the output starts with the
            // enclosing class name followed by $Rectangle.
            return Rectangle.class.getName() + "(" + x + ", " + y + ", " + width + ", " + height + ")";
        }
    }

    /**
     * Immutable position handed out by Squares.get; a group stores the cached instance or null to
     * mark a position as occupied or free.
     */
    public final static class Square {
        public final int row;
        public final int column;
        public final int columnCode;

        private Square(int row, int column) {
            this.row = row;
            this.column = column;
            // Single-bit mask for this column, OR-ed into a row code: column 3 gives 8, and
            // columns 1 and 3 together give 10.
            this.columnCode = (1 << column);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof Square) {
                Square that = (Square) obj;
                if (this.row == that.row && this.column == that.column) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Uses only row and column, the same fields equals compares, so equal squares hash
            // alike.
            return Objects.hashCode(row) ^ Objects.hashCode(column);
        }

        @Override
        public String toString() {
            return "(r=" + row + ", c=" + column + ")";
        }
    }

    /**
     * Factory for groups sized to one Squares provider, plus two shared frozen groups.
     */
    public static final class SquaresGroups {
        private final Squares squareProvider;
        public final SquaresGroup fullGroup;
        public final SquaresGroup emptyGroup;

        SquaresGroups(Squares squareProvider) {
            this.squareProvider = squareProvider;
            // Runs before get() below, which would otherwise build groups from a null provider.
            Preconditions.checkNotNull(squareProvider);

            // A fresh group starts empty, so not() marks every position; it must run before
            // freezing, because not() rejects frozen groups.
            fullGroup = get().not();
            fullGroup.setUnmodifiable();

            emptyGroup = get();
            emptyGroup.setUnmodifiable();
        }

        /**
         * Each call returns a new, empty, modifiable group with the provider's dimensions.
         */
        public SquaresGroup get() {
            return new SquaresGroup(squareProvider);
        }

        public static SquaresGroup fillSquaresGroup(SquaresGroup group, GridCell gridCell) {
            return fillSquaresGroup(group, gridCell, 0, 0, 0, 0);
        }

        /**
         * Marks the cell's span widened by the insets: rowIndex 2, rowSpan 3 and insetsTop 1 give
         * rows 1 to 4. Positions outside the grid are not clipped and make set throw.
         */
        public static SquaresGroup fillSquaresGroup(SquaresGroup group, GridCell gridCell,
        		int insetsTop, int insetsLeft, int insetsBottom, int insetsRight) {
            for (int r = gridCell.rowIndex - insetsTop; r < gridCell.rowIndex + gridCell.rowSpan + insetsBottom; r++) {
                for (int c = gridCell.columnIndex - insetsLeft; c < gridCell.columnIndex + gridCell.columnSpan + insetsRight; c++) {
                    group.set(r, c, true);
                }
            }
            return group;
        }

        /**
         * Set of occupied positions; the caches rowCodes, invalidRows and empty must stay in step
         * with squares, which set and notifyChanged ensure.
         */
        public final static class SquaresGroup {
            private final Squares squareProvider;

            public final int rowCount;
            public final int columnCount;

            private final Square[][] squares;
            /**
             * Per row, the OR of the column masks of its occupied squares; 0 means the row is
             * empty.
             */
            private final int[] rowCodes;
            /**
             * True for a row whose occupied squares form more than one run separated by gaps.
             */
            private final boolean[] invalidRows;
            private boolean unmodifiable;
            private boolean empty = true;

            SquaresGroup(Squares squareProvider) {
                this.squareProvider = squareProvider;
                Preconditions.checkNotNull(squareProvider);

                this.rowCount = squareProvider.rowCount;
                this.columnCount = squareProvider.columnCount;

                Preconditions.checkArgument(rowCount >= 0);
                Preconditions.checkArgument(columnCount >= 0);

                this.squares = new Square[rowCount][columnCount];
                this.rowCodes = new int[rowCount];
                this.invalidRows = new boolean[rowCount];

                for (int r = 0; r < rowCount; r++) {
                    rowCodes[r] = 0;
                    invalidRows[r] = false;
                }
            }

            /**
             * Gives access to the provider's full and empty groups and to new groups of matching
             * size.
             */
            public SquaresGroups getSquaresGroups() {
                return squareProvider.squaresGroups;
            }

            @Override
            public int hashCode() {
                // Constant for all groups; equals compares only row masks, so groups with equal
                // masks always share a hash.
                return SquaresGroup.class.hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof SquaresGroup)) {
                    return false;
                }

                final SquaresGroup other = (SquaresGroup) obj;
                // Groups of different row counts differ; column counts are not compared, only the
                // masks are.
                if (rowCodes.length != other.rowCodes.length) {
                    return false;
                }
                for (int r = 0; r < rowCodes.length; r++) {
                    if (rowCodes[r] != other.rowCodes[r]) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Freezing is one-way; a repeat call only logs a warning.
             */
            public SquaresGroup setUnmodifiable() {
                if (unmodifiable) {
                    Logs.logWarning(this + " has been already set as unmofiable", WRCorePlugin.getDefault().getBundle());
                }
                this.unmodifiable = true;
                return this;
            }

            /**
             * The unmodifiable flag is not copied, so a copy of a frozen group such as fullGroup
             * is editable. The Square references are shared, not recreated.
             */
            public SquaresGroup getCopy() {
                final SquaresGroup copy = new SquaresGroup(squareProvider);
                copy.empty = this.empty;
                for (int row = 0; row < rowCount; row++) {
                    copy.rowCodes[row] = this.rowCodes[row];
                    copy.invalidRows[row] = this.invalidRows[row];
                    for (int column = 0; column < columnCount; column++) {
                        copy.squares[row][column] = this.squares[row][column];
                    }
                }
                return copy;
            }

            /**
             * Only the upper bounds are checked here; a negative index fails on the array access
             * in has.
             */
            public SquaresGroup set(int row, int column, boolean flag) {
                Preconditions.checkState(!unmodifiable, "Unmodifiable group");
                Preconditions.checkArgument(row < rowCount);
                Preconditions.checkArgument(column < columnCount);

                final boolean test = has(row, column);
                // Setting a position to its current state does nothing, so notifyChanged runs only
                // on real changes.
                if (flag != test) {
                    // Occupied positions take the provider's cached Square, so groups of one
                    // provider share instances.
                    final Square square = flag ? squareProvider.get(row, column) : null;
                    squares[row][column] = square;

                    notifyChanged(row, column);
                }
                return this;
            }

            /**
             * Rebuilds the caches for one row from scratch and then recomputes emptiness over all
             * rows.
             */
            private void notifyChanged(int row, int column) {
                // update rowCodes
                int rowCode = 0;
                boolean invalidRow = false;
                boolean found = false;
                Square lastSquare = null;
                for (int c = 0; c < columnCount; c++) {
                    final Square square = squares[row][c];
                    if (square != null) {
                        rowCode |= square.columnCode;
                    }

                    // found becomes true when an occupied square is followed by a free one; a
                    // later occupied square then marks the row invalid. Row X X . X: found is set
                    // at column 2 and column 3 makes it invalid; row . X X . stays valid.
                    if (!invalidRow) {
                        if (square == null && lastSquare != null) {
                            found = true;
                        } else if (square != null && lastSquare == null && found) {
                            invalidRow = true;
                        }
                    }
                    lastSquare = square;
                }
                rowCodes[row] = rowCode;
                invalidRows[row] = invalidRow;

                // update empty
                empty = true;
                for (int r = 0; r < rowCodes.length; r++) {
                    if (rowCodes[r] != 0) {
                        empty = false;
                        break;
                    }
                }
            }

            /**
             * Reads the flag cached by notifyChanged, so it costs nothing per call.
             */
            public boolean isEmpty() {
                return empty;
            }

            public int getRowCode(int row) {
                return rowCodes[row];
            }

            public boolean has(int row, int column) {
                return squares[row][column] != null ? true : false;
            }

            /**
             * Marks height rows from y and width columns from x; a zero or negative width or
             * height marks nothing.
             */
            public void fillBy(Rectangle rectangle) {
                Preconditions.checkNotNull(rectangle);

                for (int r = 0; r < rectangle.height; r++) {
                    for (int c = 0; c < rectangle.width; c++) {
                        final int rx = rectangle.y + r;
                        final int cx = rectangle.x + c;
                        set(rx, cx, true);
                    }
                }
            }

            /**
             * With no default and Direction.NONE, an empty group fails the checkNotNull in the
             * two-argument form.
             */
            public Rectangle toRectangle() {
                return toRectangle(null, Direction.NONE);
            }

            /**
             * Derives a rectangle from the first occupied run: x and y are its first square, width
             * runs to the first gap or the grid edge, and height runs until the first empty row
             * after an occupied one, or to the last row. It does not check the shape; validate
             * does. Example 4 by 5 with rows 1 and 2, columns 1 to 3 occupied: row 1 gives x 1, y
             * 1 and width 3, and row 3 is empty, so height is 2, giving (1, 1, 3, 2).
             */
            public Rectangle toRectangle(Rectangle defaultRectangle, Direction direction) {
                Rectangle rect = new Rectangle(0, 0, 0, 0);

                boolean topLeftCornerFound = false;
                boolean topRightCornerFound = false;
                boolean bottomCornersFound = false;

                int lastRowCode = 0;
                for (int row = 0; row < rowCount; row++) {
                    final int rowCode = rowCodes[row];
                    Square lastSquare = null;

                    // Once the first run's corners are known, later rows are not scanned column by
                    // column; only their row codes are used to find the bottom.
                    if (topLeftCornerFound && topRightCornerFound) {
                        // do compare
                    } else {
                        for (int column = 0; column < columnCount; column++) {
                            final Square square = squares[row][column];
                            if (square != null && !topLeftCornerFound) {
                                rect.x = column;
                                rect.y = row;
                                topLeftCornerFound = true;
                            } else if (square == null && lastSquare != null && !topRightCornerFound) {
                                rect.width = column - rect.x;
                                topRightCornerFound = true;
                            }
                            lastSquare = square;
                        }

                        // A run that reaches the last column has no following gap, so its width is
                        // measured to the grid edge.
                        if (lastSquare != null && !topRightCornerFound) {
                            rect.width = columnCount - rect.x;
                            topRightCornerFound = true;
                        }
                    }

                    // Stops at the first empty row after occupied rows; any squares further down
                    // are ignored.
                    if (lastRowCode != 0 && rowCode == 0) {
                        Preconditions.checkState(topLeftCornerFound);

                        rect.height = row - rect.y;
                        bottomCornersFound = true;
                        break;
                    }
                    lastRowCode = rowCode;
                }

                if (topLeftCornerFound) {
                    Preconditions.checkState(topRightCornerFound, "Width not found");
                    if (!bottomCornersFound) {
                        rect.height = rowCount - rect.y;
                    }
                } else {
                    Preconditions.checkNotNull(defaultRectangle);
                    Preconditions.checkState(direction != Direction.NONE);

                    rect = defaultRectangle.getCopy();

                    if ((direction.code & Direction.TOP.code) != 0) {
                        rect.height = 0;
                    }
                    if ((direction.code & Direction.LEFT.code) != 0) {
                        rect.width = 0;
                    }
                    if ((direction.code & Direction.BOTTOM.code) != 0) {
                        rect.y = rect.bottom();
                        rect.height = 0;
                    }
                    if ((direction.code & Direction.RIGHT.code) != 0) {
                        rect.x = rect.right();
                        rect.width = 0;
                    }
                }

                return rect;
            }

            /**
             * True only when every row has at most one run, the occupied rows are adjacent, and
             * all of them share one mask, so the group is a single rectangle or empty. Masks 0, 6,
             * 6, 0 pass; 6 then 14, or 6, 0, 6, fail.
             */
            public boolean validate() {
                boolean found = false;
                int lastRowCode = 0;
                for (int row = 0; row < rowCount; row++) {
                    final boolean invalidRow = invalidRows[row];
                    if (invalidRow) {
                        return false;
                    }

                    final int rowCode = rowCodes[row];
                    if (rowCode == 0 && lastRowCode != 0) {
                        found = true;
                    } else if (rowCode != 0 && lastRowCode == 0) {
                        if (found) {
                            return false;
                        }
                    } else if (rowCode != 0 && lastRowCode != 0) {
                        if (rowCode != lastRowCode) {
                            return false;
                        }
                    }
                    lastRowCode = rowCode;
                }

                return true;
            }

            /**
             * Inverts in place and returns this; the check after each set confirms the position
             * actually flipped.
             */
            public SquaresGroup not() {
                Preconditions.checkState(!unmodifiable, "Unmodifiable group");
                for (int row = 0; row < rowCount; row++) {
                    for (int column = 0; column < columnCount; column++) {
                        final boolean test = has(row, column);
                        set(row, column, !test);
                        Preconditions.checkState(has(row, column) ^ test);
                    }
                }

                return this;
            }

            public SquaresGroup and(SquaresGroup otherGroup) {
                return operate(otherGroup, true);
            }

            public SquaresGroup or(SquaresGroup otherGroup) {
                return operate(otherGroup, false);
            }

            /**
             * Changes this group in place and returns it; positions always take this group's own
             * provider Squares, even if the other group has another provider. AND clears positions
             * missing from the other group, OR adds the positions it has; the state checks confirm
             * each result.
             */
            private SquaresGroup operate(SquaresGroup otherGroup, boolean andVsOr) {
                Preconditions.checkState(!unmodifiable, "Unmodifiable group");
                Preconditions.checkNotNull(otherGroup);
                Preconditions.checkArgument(rowCount == otherGroup.rowCount && columnCount == otherGroup.columnCount);

                for (int row = 0; row < rowCount; row++) {
                    for (int column = 0; column < columnCount; column++) {
                        final boolean inThisGroup = has(row, column);
                        final boolean inOtherGroup = otherGroup.has(row, column);

                        if (andVsOr) { // AND
                            if (inThisGroup && !inOtherGroup) {
                                set(row, column, false);
                            }
                            if (!inThisGroup || !inOtherGroup) {
                                Preconditions.checkState(!has(row, column));
                            }
                        } else { // OR
                            if (!inThisGroup && inOtherGroup) {
                                set(row, column, true);
                            }
                            if (inThisGroup || inOtherGroup) {
                                Preconditions.checkState(has(row, column));
                            }
                        }
                    }
                }

                return this;
            }

            /**
             * True when every position set in the other group is set here; an empty other group is
             * always contained.
             */
            public boolean contains(SquaresGroup otherGroup) {
                Preconditions.checkNotNull(otherGroup);
                Preconditions.checkArgument(this.rowCount == otherGroup.rowCount && this.columnCount == otherGroup.columnCount);

                for (int row = 0; row < rowCount; row++) {
                    for (int column = 0; column < columnCount; column++) {
                        if (otherGroup.has(row, column) && !has(row, column)) {
                            return false;
                        }
                    }
                }
                return true;
            }

            @Override
            public String toString() {
                // Frame of dashes with X for occupied and a dot for free; for example, a 1 by 2
                // group with column 0 set prints +--+, |X.| and +--+ on separate lines.
                final StringBuilder sb = new StringBuilder(SquaresGroup.class.getSimpleName() + " [rows=" + rowCount + ", cols=" + columnCount + "]\n");

                sb.append('+');
                for (int column = 0; column < columnCount; column++) {
                    sb.append('-');
                }
                sb.append('+');
                sb.append('\n');

                for (int row = 0; row < rowCount; row++) {
                    sb.append('|');
                    for (int column = 0; column < columnCount; column++) {
                        final boolean test = has(row, column);
                        sb.append(test ? 'X' : '.');
                    }
                    sb.append('|');
                    sb.append('\n');
                }

                sb.append('+');
                for (int column = 0; column < columnCount; column++) {
                    sb.append('-');
                }
                sb.append('+');

                return sb.toString();
            }
        }

        public static SquaresGroup getAllUsedGroups(Grid myGrid) {
            return doGetAllGroups(myGrid, false);
        }

        public static SquaresGroup getAllEmptyGroups(Grid myGrid) {
            return doGetAllGroups(myGrid, true);
        }
        
        /**
         * Checks that the model grid is of type GridType.GRID and throws IllegalStateException
         * otherwise. It uses a new provider sized to the grid and ORs in the span of each master
         * cell whose model cell is not empty, so merged cells count fully. The accumulator holds
         * occupied positions until emptyFlag inverts it into the free ones, and the result is
         * frozen.
         */
        private static SquaresGroup doGetAllGroups(Grid myGrid, boolean emptyFlag) {
            Preconditions.checkState(GridType.GRID == GridType.getType(myGrid.modelGrid));

            final Squares squareProvider = new Squares(myGrid.rowCount, myGrid.columnCount);

            final SquaresGroup allEmptyGroups = squareProvider.squaresGroups.get();
            for (GridCell gridMasterCell : myGrid.getGridMasterCells()) {
                if (!gridMasterCell.modelCell.isEmpty()) {
                    allEmptyGroups.or(SquaresGroups.fillSquaresGroup(squareProvider.squaresGroups.get(), gridMasterCell));
                }
            }

            if (emptyFlag) {
                allEmptyGroups.not();
            }
            allEmptyGroups.setUnmodifiable();

            return allEmptyGroups;
        }
    }

    public final int rowCount;
    public final int columnCount;
    public final SquaresGroups squaresGroups;

    /**
     * Cache of one Square per position, filled lazily by get.
     */
    private Square[][] squares;

    public Squares(int rowCount, int columnCount) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;

        Preconditions.checkArgument(rowCount >= 0);
        Preconditions.checkArgument(columnCount >= 0);

        // Must be allocated, and the sizes assigned, before the SquaresGroups constructor runs,
        // because building fullGroup calls get for every position.
        this.squares = new Square[rowCount][columnCount];
        this.squaresGroups = new SquaresGroups(this);
    }

    /**
     * Checks both bounds and creates each Square at most once, so repeated calls return the same
     * instance.
     */
    private Square get(int row, int column) {
        Preconditions.checkArgument(row >= 0 && row < rowCount);
        Preconditions.checkArgument(column >= 0 && column < columnCount);

        Square square = squares[row][column];
        if (square == null) {
            squares[row][column] = square = new Square(row, column);
        }
        return square;
    }

    static {
        final Map<Integer, Direction> map = Maps.newHashMap();
        for (Direction direction : Direction.values()) {
            map.put(direction.code, direction);
        }
        // The map is filled first and then wrapped read-only before it is assigned.
        DIRECTION_BY_CODE = Collections.unmodifiableMap(map);
    }
}
