package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The layout state of one element: x and y are the centre in the coordinates of its container
 * (gr:x/gr:y hold the top-left corner), width and height the size of its figure. An axis can be
 * locked so that later steps leave it in place.
 */
class Node {

	final IMFElement element;

	int x;

	int y;

	int width;

	int height;

	private final int initialX;

	private final int initialY;

	private final int absoluteX;

	private final int absoluteY;

	private boolean lockedX;

	private boolean lockedY;

	Node(IMFElement element, IFigure figure) {
		this.element = element;
		Rectangle bounds = figure.getBounds().getCopy();
		width = bounds.width;
		height = bounds.height;
		x = parse(element.valueOf("@gr:x"), bounds.x) + width / 2;
		y = parse(element.valueOf("@gr:y"), bounds.y) + height / 2;
		initialX = x;
		initialY = y;
		figure.translateToAbsolute(bounds);
		absoluteX = bounds.x + bounds.width / 2;
		absoluteY = bounds.y + bounds.height / 2;
	}

	private static int parse(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The absolute x of the centre, as the figure stood before any change. */
	int getAbsoluteX() {
		return absoluteX;
	}

	int getAbsoluteY() {
		return absoluteY;
	}

	/** How far x moved since the node was made. */
	int getDeltaX() {
		return x - initialX;
	}

	int getDeltaY() {
		return y - initialY;
	}

	boolean canChangeX() {
		return !lockedX;
	}

	boolean canChangeY() {
		return !lockedY;
	}

	void lockX() {
		lockedX = true;
	}

	void lockY() {
		lockedY = true;
	}
}
