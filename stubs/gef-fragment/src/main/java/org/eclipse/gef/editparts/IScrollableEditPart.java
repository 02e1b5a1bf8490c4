package org.eclipse.gef.editparts;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScrollPane;

/**
 * Stand-in (fragment of GEF 3.2, which lacks this type): an edit part whose figure scrolls its
 * children, so that a child can be revealed by moving the scroll pane's viewport.
 */
public interface IScrollableEditPart {

	/** The figure holding the scroll pane. */
	interface IScrollableFigure extends IFigure {

		ScrollPane getScrollPane();
	}

	IScrollableFigure getScrollableFigure();
}
