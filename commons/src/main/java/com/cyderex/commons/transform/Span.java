package com.cyderex.commons.transform;

import com.google.common.base.Preconditions;

/**
 * A stretch of text between two positions (end excluded). A span whose start and end are both at
 * column 0 of the same line with unknown counts stands for that whole line.
 */
public final class Span {

	private final Position start;
	private final Position end;

	public Span(Position start, Position end) {
		this.start = Preconditions.checkNotNull(start);
		this.end = Preconditions.checkNotNull(end);
	}

	/** A span of the given length that does not cross a line. */
	public Span(Position start, int length) {
		this(start, new Position(start.getCount() < 0 ? -1 : start.getCount() + length, start.getLine(),
				start.getColumn() + length));
	}

	/** The whole of a zero-based line. */
	public static Span ofLine(int line) {
		return new Span(new Position(-1, line, 0), new Position(-1, line, 0));
	}

	public Position getStart() {
		return start;
	}

	public Position getEnd() {
		return end;
	}

	/** The line the span starts on. */
	public int getLine() {
		return start.getLine();
	}

	public int getLength() {
		return end.getCount() - start.getCount();
	}

	public boolean isEntireLine() {
		return start.equals(end) && start.getColumn() == 0 && start.getCount() < 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Span && start.equals(((Span) obj).start) && end.equals(((Span) obj).end);
	}

	@Override
	public int hashCode() {
		return start.hashCode() * 31 + end.hashCode();
	}

	@Override
	public String toString() {
		return start + "-" + end;
	}
}
