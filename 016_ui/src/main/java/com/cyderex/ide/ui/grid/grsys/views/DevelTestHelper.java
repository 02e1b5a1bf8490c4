/*
 * Debug aids that map draw2d PositionConstants values to fixed colours and names, plus a console
 * print that can sit inside a boolean expression.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.graphics.Color;

public final class DevelTestHelper {

	private static final Map<Integer, Color> COLORS;
	private static final Map<Integer, String> LABELS;

	static {
		// The colours are created with a null device, and both maps are wrapped as unmodifiable,
		// so the static tables cannot change after class initialisation.
		Map<Integer, Color> color = Maps.newHashMap();
		color.put(PositionConstants.NORTH, new Color(null, 100, 0, 0));
		color.put(PositionConstants.SOUTH, new Color(null, 200, 0, 0));
		color.put(PositionConstants.EAST, new Color(null, 0, 100, 0));
		color.put(PositionConstants.WEST, new Color(null, 0, 200, 0));
		color.put(PositionConstants.NORTH_EAST, new Color(null, 0, 100, 100));
		color.put(PositionConstants.NORTH_WEST, new Color(null, 0, 0, 200));
		color.put(PositionConstants.SOUTH_EAST, new Color(null, 100, 0, 100));
		color.put(PositionConstants.SOUTH_WEST, new Color(null, 0, 200, 200));
		COLORS = Collections.unmodifiableMap(color);

		Map<Integer, String> labels = Maps.newHashMap();
		labels.put(PositionConstants.NONE, "NONE");
		labels.put(PositionConstants.NORTH, "NORTH");
		labels.put(PositionConstants.SOUTH, "SOUTH");
		labels.put(PositionConstants.EAST, "EAST");
		labels.put(PositionConstants.WEST, "WEST");
		labels.put(PositionConstants.NORTH_EAST, "NORTH_EAST");
		labels.put(PositionConstants.NORTH_WEST, "NORTH_WEST");
		labels.put(PositionConstants.SOUTH_EAST, "SOUTH_EAST");
		labels.put(PositionConstants.SOUTH_WEST, "SOUTH_WEST");
		LABELS = Collections.unmodifiableMap(labels);
	}

	private DevelTestHelper() {
	}

	/**
	 * Returns null for NONE and for any value outside the eight compass directions, since only
	 * those have colours.
	 */
	public static final Color getColor(int position) {
		return COLORS.get(position);
	}

	public static final String getLabel(int position) {
		return LABELS.get(position);
	}

	/**
	 * Always returns false, so it can be chained into a condition: in a || printout(m) the result
	 * stays a, and the message prints only when a is false.
	 */
	public static final boolean printout(String msg) {
		System.out.println(msg);
		return false;
	}

}
