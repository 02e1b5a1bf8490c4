package com.cyderex.commons.mf.ui.graphics;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.swt.graphics.Point;

/** An image of a fixed size made of images drawn one over the other by the subclass. */
public abstract class StackImageDescriptor extends CompositeImageDescriptor {

	private final Point size;

	public StackImageDescriptor(Point size) {
		this.size = size;
	}

	@Override
	protected final void drawCompositeImage(int width, int height) {
		drawOtherImages(width, height);
	}

	/** Draws the layers, bottom first, with drawImage. */
	protected abstract void drawOtherImages(int width, int height);

	@Override
	protected Point getSize() {
		return size;
	}
}
