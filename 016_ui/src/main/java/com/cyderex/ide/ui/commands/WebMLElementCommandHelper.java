/*
 * Adjusts a location in place using the clipboard updater's grid X and Y helpers, which take and
 * return coordinates as strings.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.operations.GrXYClipboardUpdater;

import org.eclipse.draw2d.geometry.Point;

public final class WebMLElementCommandHelper {

	private WebMLElementCommandHelper() {
		// Only static methods
	}
	
	/**
	 * @param location
	 * @param element
	 * @param parent
	 */
	public static void updateLocation(final Point location, final IMFElement element, final IMFElement parent) {
		// Integer.parseInt throws NumberFormatException if a helper returns a string that is not
		// an integer.
		location.x = Integer.parseInt(GrXYClipboardUpdater.updateNewGrX(Integer.toString(location.x), element, parent, false, true));
		location.y = Integer.parseInt(GrXYClipboardUpdater.updateNewGrY(Integer.toString(location.y), element, parent, false, true));
	}
}
