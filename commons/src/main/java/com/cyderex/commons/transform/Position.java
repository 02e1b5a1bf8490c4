package com.cyderex.commons.transform;

/**
 * A place in a text: its character offset (count) and its zero-based line and column. A negative
 * count means the offset is not known.
 */
public final class Position {

	private final int count;
	private final int line;
	private final int column;

	public Position(int count, int line, int column) {
		this.count = count;
		this.line = line;
		this.column = column;
	}

	public int getCount() {
		return count;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	/**
	 * Moves by a delta. Moving to another line takes the delta's column as the new column;
	 * staying on the line adds it.
	 */
	public Position add(PositionDelta delta) {
		int newCount = count < 0 ? count : count + delta.getCount();
		int newColumn = delta.getLines() != 0 ? delta.getColumns() : column + delta.getColumns();
		return new Position(newCount, line + delta.getLines(), newColumn);
	}

	/** True when this position is before the other one (by line, then column). */
	public boolean isBefore(Position other) {
		return line < other.line || line == other.line && column < other.column;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Position)) {
			return false;
		}
		Position p = (Position) obj;
		return count == p.count && line == p.line && column == p.column;
	}

	@Override
	public int hashCode() {
		return (count * 31 + line) * 31 + column;
	}

	@Override
	public String toString() {
		return count + "," + line + "," + column;
	}
}
