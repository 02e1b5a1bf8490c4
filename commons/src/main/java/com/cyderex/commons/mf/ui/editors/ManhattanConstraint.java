package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.cyderex.commons.mf.MFException;

/**
 * Routing constraint of a Manhattan connection: the coordinates of its middle segments, in order from the source
 * (alternately an x for a vertical segment and a y for a horizontal one). Stored in the model as "p1,p2,...".
 */
public final class ManhattanConstraint {

	private final List<Integer> fPositions;

	public ManhattanConstraint(List<Integer> positions) {
		fPositions = Collections.unmodifiableList(new ArrayList<Integer>(positions));
	}

	/** @return the constraint of an attribute value; an empty one for no value */
	public static ManhattanConstraint createManhattanConstraint(String value) throws MFException {
		List<Integer> positions = new ArrayList<Integer>();
		if (value != null && value.trim().length() > 0) {
			for (String s : value.trim().split("\\s*,\\s*")) {
				try {
					positions.add(Integer.valueOf(s));
				} catch (NumberFormatException e) {
					throw new MFException("Invalid Manhattan routing value: " + value);
				}
			}
		}
		return new ManhattanConstraint(positions);
	}

	public List<Integer> getPositions() {
		return fPositions;
	}

	public boolean isEmpty() {
		return fPositions.isEmpty();
	}

	/** The attribute value of this constraint (null when empty). */
	public String toValue() {
		StringBuilder sb = new StringBuilder();
		for (Integer p : fPositions) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(p);
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
