package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;

/** Gives, for a part, the figure its selection border (move handle) goes around. */
public interface IBorderFigureProviderEditPolicy {

	/** null: the part's own figure. */
	IFigure getBorderFigure(GraphicalEditPart part);
}
