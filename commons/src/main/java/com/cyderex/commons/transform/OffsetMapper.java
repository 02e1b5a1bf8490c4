/*
 * Records the start offset of every line once, then answers each offset lookup with a binary
 * search over those starts.
 */
package com.cyderex.commons.transform;

import java.util.Arrays;

/**
 * Turns character offsets of a text into positions (line and column). Lines end at "\n",
 * "\r\n" or "\r".
 */
public final class OffsetMapper {

	private final int[] lineStarts;
	private final int length;

	public OffsetMapper(String text) {
		int[] starts = new int[16];
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A '\r' counts only when no '\n' follows, so "\r\n" ends one line at its '\n':
			// "a\r\nb" gives starts 0 and 3.
			if (c == '\n' || c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n')) {
				if (lines == starts.length) {
					starts = Arrays.copyOf(starts, lines * 2);
				}
				starts[lines++] = i + 1;
			}
		}
		this.lineStarts = Arrays.copyOf(starts, lines);
		this.length = text.length();
	}

	public Position getPosition(int offset) {
		if (offset < 0 || offset > length) {
			throw new IndexOutOfBoundsException("Offset " + offset + " outside 0.." + length);
		}
		int index = Arrays.binarySearch(lineStarts, offset);
		int line = index >= 0 ? index : -index - 2;
		return new Position(offset, line, offset - lineStarts[line]);
	}
}
