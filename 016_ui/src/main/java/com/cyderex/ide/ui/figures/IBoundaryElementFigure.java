package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.figures.IFigureWithCustomDragSourceFeedbackShape;
import com.cyderex.ide.model.IBoundaryElement;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * Basic interface for all {@link IBoundaryElement} elements figures.
 * 
 */
public interface IBoundaryElementFigure<T extends IBoundaryElement> extends
		ISelfBordableFigure.ISelfBordableFigureWithCustomBounds,
		IFigureWithCustomDragSourceFeedbackShape {

	/**
	 * The number of squares forming the shape os a boundary elements.
	 */
	static final int BOUNDARY_FIGURE_SQUARES = 4;

	/**
	 * The side length of a boundary element figure.
	 */
	static final int DIM = BOUNDARY_FIGURE_SQUARES * 5;
	
	/**
	 * The standard size of a boundary element figure.
	 */
	public final static Dimension SIZE = new Dimension(DIM, DIM);

	/**
	 * Returns the model represented by this figure.
	 */
	T getModel();

	/**
	 * Paints the border of the figure contouring the shape of this figure only
	 * that is usually different from the bounds rectangles.
	 * 
	 * @param graphics
	 * @param isSelected
	 */
	void paintFigureBorder(final Graphics graphics, final boolean isSelected);



}
