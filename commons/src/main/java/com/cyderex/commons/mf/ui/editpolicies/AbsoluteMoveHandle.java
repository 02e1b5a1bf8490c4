package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.MoveHandle;

/** The move handle of a part placed by absolute coordinates: it covers the figure, clipped to the visible area. */
public class AbsoluteMoveHandle extends MoveHandle {

	public AbsoluteMoveHandle(GraphicalEditPart owner) {
		super(owner);
	}

	@Override
	public void paint(org.eclipse.draw2d.Graphics graphics) {
		graphics.pushState();
		try {
			MFMoveHandle.clipGraphics(graphics, getOwner(), this);
			super.paint(graphics);
		} finally {
			graphics.popState();
		}
	}
}
