package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.MoveHandle;

/** The move handle of the diagram's nodes; its painting is kept inside the area where the owner is visible. */
public class MFMoveHandle extends MoveHandle {

	/** Gives the figure the handle's border goes around (instead of the owner's figure). */
	public interface MFMoveHandleBorderProvider {

		/** null: the owner's figure. */
		IFigure getBorderFigure();
	}

	public MFMoveHandle(GraphicalEditPart owner) {
		super(owner);
	}

	/** A handle around the provider's figure (the owner's figure without a provider or figure). */
	public MFMoveHandle(GraphicalEditPart owner, MFMoveHandleBorderProvider borderProvider) {
		super(owner, new org.eclipse.gef.handles.MoveHandleLocator(
				borderProvider != null && borderProvider.getBorderFigure() != null ? borderProvider.getBorderFigure()
						: owner.getFigure()));
	}

	@Override
	public void paint(Graphics graphics) {
		graphics.pushState();
		try {
			clipGraphics(graphics, getOwner(), this);
			super.paint(graphics);
		} finally {
			graphics.popState();
		}
	}

	/**
	 * Clips the handle's graphics to the client areas of the owner figure's ancestors (a node in a scrolled or smaller
	 * container shows no handle outside it).
	 */
	public static void clipGraphics(Graphics graphics, GraphicalEditPart owner, IFigure handle) {
		if (owner == null || owner.getFigure() == null) {
			return;
		}
		Rectangle visible = null;
		for (IFigure parent = owner.getFigure().getParent(); parent != null; parent = parent.getParent()) {
			// the client area is in the coordinates of the parent's children
			Rectangle area = parent.getClientArea().getCopy();
			parent.translateToParent(area);
			parent.translateToAbsolute(area);
			visible = visible == null ? area : visible.intersect(area);
		}
		if (visible == null) {
			return;
		}
		handle.translateToRelative(visible);
		// the handle's border lies just outside the owner: keep a little room for it
		visible.expand(2, 2);
		graphics.clipRect(visible);
	}
}
