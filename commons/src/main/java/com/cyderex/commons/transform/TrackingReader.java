package com.cyderex.commons.transform;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that keeps the position (offset, line, column) of the next character to read.
 */
public class TrackingReader extends Reader {

	private final Reader in;
	private int count;
	private int line;
	private int column;
	private boolean afterCR;
	private int pushedBack = -2;

	public TrackingReader(Reader in) {
		this.in = in;
	}

	public Position getPosition() {
		return new Position(count, line, column);
	}

	private int next() throws IOException {
		if (pushedBack != -2) {
			int c = pushedBack;
			pushedBack = -2;
			return c;
		}
		return in.read();
	}

	@Override
	public int read() throws IOException {
		int c = next();
		if (c < 0) {
			return c;
		}
		count++;
		if (c == '\n') {
			if (!afterCR) {
				line++;
			}
			column = 0;
		} else if (c == '\r') {
			line++;
			column = 0;
		} else {
			column++;
		}
		afterCR = c == '\r';
		return c;
	}

	@Override
	public int read(char[] buffer, int offset, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int c = read();
			if (c < 0) {
				return n == 0 ? -1 : n;
			}
			buffer[offset + n++] = (char) c;
		}
		return n;
	}

	/**
	 * Reads up to the given line and column (or to the end of the text, or to the end of a line
	 * shorter than the column). The reader must not be past the target.
	 */
	public void readToPosition(Position target) throws IOException {
		while (line < target.getLine() || line == target.getLine() && column < target.getColumn()) {
			int c = next();
			if (c < 0) {
				return;
			}
			if (line == target.getLine() && (c == '\n' && !afterCR || c == '\r')) {
				pushedBack = c;
				return;
			}
			pushedBack = c;
			read();
		}
		if (afterCR) {
			int c = next();
			if (c == '\n') {
				count++;
				afterCR = false;
			} else {
				pushedBack = c;
			}
		}
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
