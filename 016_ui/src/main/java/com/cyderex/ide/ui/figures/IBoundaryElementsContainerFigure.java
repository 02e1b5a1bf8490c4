package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * An IFigure that represents possible container and provide support for
 * boundary elements. The implementation must be able to provide info about the
 * possible {@link SideDescriptor} and some specific assets like containers left, up
 * insets, etc.
 * 
 */
public interface IBoundaryElementsContainerFigure<E extends IBoundaryElement>
		extends IFigure {

	/**
	 * Returns the {@link SideDescriptor}s managed by this figure.
	 */
	Iterable<BoundaryElementsPositions.SideDescriptor> getAvailableSideDescriptors();

	/**
	 * Returns the preferred survival side. The boundary elements that do not
	 * have a preferred side will use this one as the default.
	 */
	BoundaryElementsPositions.SideDescriptor getSurvivalSideDescriptor();

	/**
	 * Creates a {@link Side} given a {@link SideDescriptor}.
	 * 
	 * @param sideDescriptor
	 *            the given SideDescritor
	 * @return the new creates Side figure.
	 */
	BoundaryElementsPositions.Side createSide(final BoundaryElementsPositions.SideDescriptor sideDescriptor);

	/**
	 * Specify the representation of the insets of the pane set in the
	 * {@link IGridableContainerFigure} for children. Different parts of this
	 * figure contents use this information (e.g. to renders children).
	 */
	Insets getChildrenPaneInsets();

	/**
	 * Returns a reference to the {@link BoundaryElementsPositions} associated
	 * to this figure.
	 */
	BoundaryElementsPositions getBoundaryElementsPositions();

	/**
	 * Utility to avoid to have to compute the bounds of this figure every time.
	 * 
	 * @return a copy of the bounds of the background that is usually 0-0 or the
	 *         whole unit bounds subtract margin.
	 */
	Rectangle getBackgroundBoundsCopy();

	/**
	 * Retrieves the Info about the {@link SideDescriptor} compatible with the
	 * given even (usually it has in the hash a list of available side). It may
	 * be empty.
	 * 
	 * @param e
	 *            a boundary event.
	 * @return never null
	 */
	BoundaryElementsPositions.PreferredSurvivalInfo getPreferredSurvivalInfo(
			E e);

	/**
	 * Compute the best location to place the label for a dragged
	 * boundary element. So, exploiting this information the proper layout will
	 * position a dragged boundary element on the bond of the figure, but just
	 * outside and centered respect the side that intersects its current
	 * location.
	 * 
	 * @param fig
	 *            the current figure under drag
	 * @param currentBounds
	 *            the bounds in parent coordinates of the current figure.
	 * @param parentSize
	 *            the size of the parent.
	 * @return never null point
	 */
	Point computeHighlightLabelLocation(final IBoundaryElementFigure<?> fig,
			final Rectangle currentBounds, final Dimension parentSize);

	/**
	 * Returns the bounds without margin or, better, the inedible zone occupied
	 * by this figure. This is a fixed rectangle located in 0, 0 and whose width
	 * and height have been respectively subtracted of left + right and up +
	 * down margins.
	 */
	Rectangle getBoundsWithoutMargin();

	/**
	 * Get how much the top of the boundary area is close to the top of the
	 * figure. For example often pages have a dead/reserved zone on the top for
	 * the title bar this means that computing the boundary positions has to
	 * start from the bottom of it. Defaults is 0 since by default a boundary
	 * area starts from the top of this figure.
	 * 
	 * @return a non negative correction that is used in
	 *         {@link BoundaryElementsPositions} to properly compute the y
	 *         coordinates of the ups and down surfaces
	 */
	int getTopCorrectionToComputeBoundaryPositions();

}
