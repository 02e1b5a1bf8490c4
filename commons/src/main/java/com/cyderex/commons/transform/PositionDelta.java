/*
 * An immutable change of offset, lines and columns; Position.add replaces the column when lines is
 * nonzero and adds to it otherwise.
 */
package com.cyderex.commons.transform;

/**
 * A move between two positions: characters, lines and columns.
 */
public final class PositionDelta {

	private final int count;
	private final int lines;
	private final int columns;

	public PositionDelta(int count, int lines, int columns) {
		this.count = count;
		this.lines = lines;
		this.columns = columns;
	}

	public int getCount() {
		return count;
	}

	public int getLines() {
		return lines;
	}

	public int getColumns() {
		return columns;
	}
}
