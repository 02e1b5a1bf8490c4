/*
 * Draws an action node as a hexagon pointed at mid-height on the left and right, and places its
 * boundary events on eight sides numbered 0 to 7 clockwise from the top. The constructor hands the
 * ordered side descriptors to the superclass. createSide turns each descriptor into a StraightSide
 * with fixed geometry relative to the figure. The preferred-survival, label-location and sizing
 * methods all key off the same descriptor constants. The outline comes from
 * ActionShape.computePolygon, which the drag feedback shape also uses, so both share one formula
 * at any zoom. Preferred width grows with the minimum element count reported for the top and
 * bottom sides.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

public final class ActionFigure extends AbstractModuleOrActionFigure<IActionEvent, IAction> {
	/**
	 * Nominal figure height; the fixed y values 35 and 55 used by several side segments lie 10
	 * either side of HALF_HEIGHT, 45.
	 */
	private static final int HEIGHT = 90;
	/**
	 * Depth of the top and bottom feedback bands, so the two bands together span the full nominal
	 * height.
	 */
	private static final int HALF_HEIGHT = HEIGHT / 2;

	/**
	 * Side codes run 0 to 7 clockwise from the top. doComputeHighlightLabelLocation matches sides
	 * by code, while createSide matches them by identity, so these exact constants must be the
	 * ones passed around.
	 */
	static final BoundaryElementsPositions.SideDescriptor TOP =
			new BoundaryElementsPositions.SideDescriptor(
					0, "Top", null, true, true);
	static final BoundaryElementsPositions.SideDescriptor TOP_RIGHT =
			new BoundaryElementsPositions.SideDescriptor(
					1, "Top-Right", 1, true, true);
	static final BoundaryElementsPositions.SideDescriptor RIGHT =
			new BoundaryElementsPositions.SideDescriptor(
					2, "Right", 1, false, true);
	static final BoundaryElementsPositions.SideDescriptor BOTTOM_RIGHT =
			new BoundaryElementsPositions.SideDescriptor(
					3, "Bottom-Right", 1, true, true);
	static final BoundaryElementsPositions.SideDescriptor BOTTOM =
			new BoundaryElementsPositions.SideDescriptor(
					4, "Bottom", null, true, false);
	static final BoundaryElementsPositions.SideDescriptor BOTTOM_LEFT =
			new BoundaryElementsPositions.SideDescriptor(
					5, "Bottom-Left", 1, true, true);
	static final BoundaryElementsPositions.SideDescriptor LEFT =
			new BoundaryElementsPositions.SideDescriptor(
					6, "Left", 1, false, true);
	static final BoundaryElementsPositions.SideDescriptor TOP_LEFT =
			new BoundaryElementsPositions.SideDescriptor(
					7, "Top-Left", 1, true, true);

	/**
	 * Success events prefer TOP_RIGHT at position 0; this one is package-visible while the
	 * bottom-right preference below is private.
	 */
	static final BoundaryElementsPositions.PreferredSurvivalInfo PREFERRED_TOP_RIGHT =
			new BoundaryElementsPositions.PreferredSurvivalInfo(TOP_RIGHT, 0);
	private static final BoundaryElementsPositions.PreferredSurvivalInfo PREFERRED_BOTTOM_RIGHT =
			new BoundaryElementsPositions.PreferredSurvivalInfo(BOTTOM_RIGHT, 0);

	/**
	 * The array order follows the side codes 0 to 7, and BOTTOM is passed again on its own as the
	 * last superclass argument.
	 */
	public ActionFigure() {
		super(
				IActionEvent.class,
				HEIGHT,
				new BoundaryElementsPositions.SideDescriptor[] {
						TOP,
						TOP_RIGHT,
						RIGHT,
						BOTTOM_RIGHT,
						BOTTOM,
						BOTTOM_LEFT,
						LEFT,
						TOP_LEFT,
				},
				BOTTOM);
	}

	@Override
	protected BoundaryElementsPositions.PreferredSurvivalInfo doGetPreferredSurvivalInfo(IActionEvent event) {
		// Order matters: an event that is both a success and an error event gets TOP_RIGHT,
		// because the success check runs first.
		if(event instanceof ISuccessEvent) {
			return PREFERRED_TOP_RIGHT;
		}
		if(event instanceof IErrorEvent) {
			return PREFERRED_BOTTOM_RIGHT;
		}
		// Any other event kind is logged and yields null rather than throwing, so callers must
		// cope with having no preference.
		Logs.logError(new StringBuilder("Invalid event:\n").append(event).toString());
		return null;
	}

	@Override
	public Shape createDragSourceFeedbackShape() {
		// The zoom is read from the viewer's zoom manager on each call, so the feedback polygon
		// follows the current zoom rather than one captured when the shape was made.
		return new ActionShape() {
			@Override
			protected double getZoom() {
				return ActionFigure.this.getViewer().getZoomManager().getZoom();
			}
		};
	}

	/**
	 * Delegating to ActionShape keeps the figure outline and the drag feedback on one polygon
	 * formula.
	 */
	@Override
	PointList computePolygon(Rectangle r, double zoom) {
		return ActionShape.computePolygon(r, zoom);
	}

	/**
	 * Groups the eight sides into three label corners: top, top-right and right use the top-right
	 * location, bottom-right and bottom use the bottom-right one, and the three left-hand sides
	 * use the top-left one.
	 */
	@Override
	protected Point doComputeHighlightLabelLocation(int sideCode, Rectangle bounds, Dimension labelDimension) {
		if(TOP.code == sideCode || TOP_RIGHT.code == sideCode || RIGHT.code == sideCode) {
			return getHighlightTopRightLabelLocation(bounds, labelDimension);
		}
		if(BOTTOM_RIGHT.code == sideCode || BOTTOM.code == sideCode) {
			return getHighlightBottomRightLabelLocation(bounds, labelDimension);
		}
		if(BOTTOM_LEFT.code == sideCode || LEFT.code == sideCode || TOP_LEFT.code == sideCode) {
			return getHighlightTopLeftLabelLocation(bounds, labelDimension);
		}
		// A code outside 0 to 7 gets no label location.
		return null;
	}

	/**
	 * Width is worked out in the same unit as getMinTitleHorizontalSquares, then fitSize snaps dim
	 * to the grid spacing with a requested height of 0.
	 */
	@Override
	protected AbstractBoundaryElementsContainerFigure.PreferredSizeInfo computePreferredSizeInfo(
			@Nonnull Dimension dim, @Nonnull BoundaryElementsPositions elementsPositions) {
		int minHorizontalElements = elementsPositions.getMinElementsCount(TOP, BOTTOM);
		// Uses four units per slot, with one slot more than the element count, plus 8 on the next
		// line; a negative count is clamped to 0. Example: 3 elements give cw = (3 + 1) * 4 = 16
		// and w = max(24, title minimum).
		int cw = (Math.max(minHorizontalElements, 0) + 1) * 4;
		int w = Math.max(cw + 8, getMinTitleHorizontalSquares());
		dim = IGridableFigure.Helper.fitSize(dim, w, 0, getGridSpacing(), true);
		int margin = 10;
		// The background sits 10 in from each edge and is placed at the origin, not at the figure
		// location. For example, a 200 by 90 size gives background (10, 10, 180, 70), which
		// fillSideClips later translates by the figure location.
		Rectangle backgroundBounds = new Rectangle(new Point(), dim).getCopy().shrink(margin, margin);
		return new PreferredSizeInfo(dim, backgroundBounds);
	}

	/**
	 * Side offsets, feedback areas and intersection segments are relative to the figure's top-left
	 * corner, since only the width and height of figureBounds are read. Only TOP and BOTTOM define
	 * an ending margin; the other six throw UnsupportedOperationException from getEndingMargin, so
	 * it must not be called on them.
	 */
	@Override
	public BoundaryElementsPositions.Side createSide(BoundaryElementsPositions.SideDescriptor sideDescriptor) {
		if(sideDescriptor == TOP) {
			// The top edge leaves 30 free at each end for the slanted corners. For width 200 the
			// feedback band is (30, 0, 140, 45) and the segment runs from (30, 0) to (170, 0).
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(Rectangle figureBounds, boolean constraintMode) {
					return new Point(getEndingMargin(), 0);
				}

				@Override
				protected int getEndingMargin() {
					return 30;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds, boolean constraintMode) {
					int x = getEndingMargin();
					Rectangle area = new Rectangle(x, 0, figureBounds.width - (x * 2), HALF_HEIGHT);
					return ImmutableList.of(area).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					int x = getEndingMargin();
					return new PointList(new int[] {
							x/*x*/,
							0/*y*/,
							figureBounds.width - x/*x*/,
							0/*y*/,
					});
				}
			};
		} else
		if(sideDescriptor == TOP_RIGHT) {
			// Top-right corner: a 30 by 35 feedback box in the corner and a slanted segment from
			// (width, 35) up to (width - 30, 0), with the offset starting 15 down inside that box.
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new Point(figureBounds.width - 30, 15);
				}

				@Override
				protected int getEndingMargin() {
					throw new UnsupportedOperationException();
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds, boolean constraintMode) {
					Rectangle area = new Rectangle(figureBounds.width - 30, 0, 30, 35);
					return ImmutableList.of(area).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					int y = 35;
					return new PointList(new int[] {
							figureBounds.width/*x*/,
							y/*y*/,
							figureBounds.width - 30/*x*/,
							0/*y*/,
					});
				}
			};
		} else
		if(sideDescriptor == RIGHT) {
			// Right side: a vertical segment 20 long at x = width from y 35 to 55, and a 30-wide
			// feedback strip that reuses the offset's y, so both start at 35.
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new Point(figureBounds.width - 20, 35);
				}

				@Override
				protected int getEndingMargin() {
					throw new UnsupportedOperationException();
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds, boolean constraintMode) {
					Point offset = getOffset(figureBounds, constraintMode);
					Rectangle area = new Rectangle(figureBounds.width - 30, offset.y, 30, 20);
					return ImmutableList.of(area).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					Point offset = getOffset(figureBounds, constraintMode);
					return new PointList(new int[] {
							figureBounds.width,/*x*/
							offset.y,/*y*/
							figureBounds.width,/*x*/
							offset.y + 20,/*y*/
					});
				}
			};
		} else
		if(sideDescriptor == BOTTOM_RIGHT) {
			// Bottom-right corner mirrors TOP_RIGHT downward. The offset and the feedback box both
			// start 35 above the bottom, and the segment runs from (width, 55) to (width - 30,
			// height). The 55 is a constant; for height 90 it equals height - 35, the top of the
			// box.
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new Point(figureBounds.width - 30, figureBounds.height - 15 - 20);
				}

				@Override
				protected int getEndingMargin() {
					throw new UnsupportedOperationException();
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds, boolean constraintMode) {
					int h = 35;
					Rectangle area = new Rectangle(figureBounds.width - 30, figureBounds.height - h, 30, h);
					return ImmutableList.of(area).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					int y = 55;
					return new PointList(new int[] {
							figureBounds.width/*x*/,
							y/*y*/,
							figureBounds.width - 30/*x*/,
							figureBounds.height/*y*/,
					});
				}
			};
		} else
		if(sideDescriptor == BOTTOM) {
			// Bottom edge mirrors TOP: a margin of 30 at each end, a HALF_HEIGHT band in the lower
			// half, and a segment along y = height. For width 200 and height 90 the band is (30,
			// 45, 140, 45).
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// The offset y is 20 above the bottom, unlike TOP, whose offset y is 0.
					return new Point(getEndingMargin(), figureBounds.height - 20);
				}

				@Override
				protected int getEndingMargin() {
					return 30;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds, boolean constraintMode) {
					int x = getEndingMargin();
					Rectangle area = new Rectangle(x, figureBounds.height - HALF_HEIGHT, figureBounds.width - (x * 2), HALF_HEIGHT);
					return ImmutableList.of(area).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					int x = getEndingMargin();
					return new PointList(new int[] {
							x/*x*/,
							figureBounds.height/*y*/,
							figureBounds.width - x/*x*/,
							figureBounds.height/*y*/,
					});
				}
			};
		} else
		if(sideDescriptor == BOTTOM_LEFT) {
			// Bottom-left mirrors BOTTOM_RIGHT across the vertical axis: box (0, height - 35, 30,
			// 35) and a segment from (0, 55) to (30, height). Its offset x is 10, not 0.
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new Point(10, figureBounds.height - 15 - 20);
				}

				@Override
				protected int getEndingMargin() {
					throw new UnsupportedOperationException();
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds, boolean constraintMode) {
					int h = 35;
					Rectangle area = new Rectangle(0, figureBounds.height - h, 30, h);
					return ImmutableList.of(area).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					int y = 55;
					return new PointList(new int[] {
							0/*x*/,
							y/*y*/,
							30/*x*/,
							figureBounds.height/*y*/,
					});
				}
			};
		} else
		if(sideDescriptor == LEFT) {
			// Left mirrors RIGHT at x = 0: a segment from (0, 35) to (0, 55) and a feedback strip
			// (0, 35, 30, 20). The offset does not depend on the figure size.
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new Point(0, 35);
				}

				@Override
				protected int getEndingMargin() {
					throw new UnsupportedOperationException();
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds, boolean constraintMode) {
					Point offset = getOffset(figureBounds, constraintMode);
					Rectangle area = new Rectangle(0, offset.y, 30, 20);
					return ImmutableList.of(area).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					Point offset = getOffset(figureBounds, constraintMode);
					return new PointList(new int[] {
						0/*x*/,
						offset.y/*y*/,
						0/*x*/,
						offset.y + 20/*y*/,
					});
				}
			};
		} else
		if(sideDescriptor == TOP_LEFT) {
			// Top-left mirrors TOP_RIGHT with a fixed box (0, 0, 30, 35) and a segment from (0,
			// 35) to (30, 0), independent of the figure size.
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(Rectangle figureBounds, boolean constraintMode) {
					return new Point(10, 15);
				}

				@Override
				protected int getEndingMargin() {
					throw new UnsupportedOperationException();
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, Rectangle figureBounds, boolean constraintMode) {
					Rectangle area = new Rectangle(0, 0, 30, 35);
					return ImmutableList.of(area).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					int y = 35;
					return new PointList(new int[] {
						0/*x*/,
						y/*y*/,
						30/*x*/,
						0/*y*/,
					});
				}
			};
		} else {
			// Sides are compared by identity, so any other descriptor, even a different instance
			// with the same code, gets no side.
			return null;
		}
	}

	/**
	 * Adds twelve rectangles in getBounds coordinates around the border. There are full-width
	 * strips above and below the inner area, a band 21 high at mid-height on each vertical side,
	 * and at each corner two overlapping boxes, 31 by 30 and 21 by 40.
	 */
	@Override
	protected void fillSideClips(@Nonnull List<Rectangle> clips) {
		PrecisionRectangle outer = new PrecisionRectangle(getBounds());
		// Background bounds are relative to the origin (see computePreferredSizeInfo), so they are
		// translated by the figure location to line up with outer.
		PrecisionRectangle inner = new PrecisionRectangle(
				getBackgroundBoundsCopy().
						translate(getLocation()));
		final int sideWatermarkWidth = 5;
		final int sideWatermarkHeight = 1;
		// Shrinks 5 from the left and right and 1 from the top and bottom, which moves the edges
		// where the strips and watermarks stop.
		inner.shrink(sideWatermarkWidth, sideWatermarkHeight);
		final double sideTriangleHeight = 30.d;
		final double sideTriangleWidth = 31.d;
		final double sideTriangleTopHeight = 40.d;
		final double sideTriangleTopWidth = 21.d;
		final double sideWatermark2Height = 21.d;
		final int sideStripTopShrink = 5;

		// Expanding outer by 5 on every side lets the clips reach past the figure bounds.
		outer.expand(sideStripTopShrink, sideStripTopShrink);
		double outerBottom = outer.preciseBottom();
		double outerRight = outer.preciseRight();
		double innerBottom = inner.preciseBottom();
		// Example: bounds (0, 0, 200, 90) with background (10, 10, 180, 70) give inner (15, 11,
		// 170, 68) and outer (-5, -5, 210, 100). That makes outerRight 205, outerBottom 95,
		// innerRight 185 and innerBottom 79. The top strip is then (-5, -5, 210, 16), and the
		// right watermark is (185, 34.5, 20, 21), centred because (100 - 21) / 2 = 39.5.
		double innerRight = inner.preciseRight();

		//rect:top
		clips.add(PrecisionRectangles.of(
				outer.preciseX,
				outer.preciseY,
				outer.preciseWidth,
				inner.preciseY - outer.preciseY));

		//triangle:top:right
		clips.add(PrecisionRectangles.of(
				outerRight - sideTriangleWidth,
				outer.preciseY,
				sideTriangleWidth,
				sideTriangleHeight));

		//triangle_top:top:right
		clips.add(PrecisionRectangles.of(
				outerRight - sideTriangleTopWidth,
				outer.preciseY,
				sideTriangleTopWidth,
				sideTriangleTopHeight));

		//watermark:right
		clips.add(PrecisionRectangles.of(
				innerRight,
				outer.preciseY + ((outer.preciseHeight - sideWatermark2Height) / 2.d),
				outerRight - innerRight,
				sideWatermark2Height));

		//triangle:bottom:right
		clips.add(PrecisionRectangles.of(
				outerRight - sideTriangleWidth,
				outerBottom - sideTriangleHeight,
				sideTriangleWidth,
				sideTriangleHeight));

		//triangle_top:bottom:right
		clips.add(PrecisionRectangles.of(
				outerRight - sideTriangleTopWidth,
				outerBottom - sideTriangleTopHeight,
				sideTriangleTopWidth,
				sideTriangleTopHeight));

		//rect:bottom
		clips.add(PrecisionRectangles.of(
				outer.preciseX,
				innerBottom,
				outer.preciseWidth,
				outerBottom - innerBottom));

		//triangle:bottom:left
		clips.add(PrecisionRectangles.of(
				outer.preciseX,
				outerBottom - sideTriangleHeight,
				sideTriangleWidth,
				sideTriangleHeight));

		//triangle_top:bottom:left
		clips.add(PrecisionRectangles.of(
				outer.preciseX,
				outerBottom - sideTriangleTopHeight,
				sideTriangleTopWidth,
				sideTriangleTopHeight));

		//watermark:left
		clips.add(PrecisionRectangles.of(
				outer.preciseX,
				outer.preciseY + ((outer.preciseHeight - sideWatermark2Height) / 2.d),
				inner.preciseX - outer.preciseX,
				sideWatermark2Height));

		//triangle:top:left
		clips.add(PrecisionRectangles.of(
				outer.preciseX,
				outer.preciseY,
				sideTriangleWidth,
				sideTriangleHeight));

		//triangle_top:top:left
		clips.add(PrecisionRectangles.of(
				outer.preciseX,
				outer.preciseY,
				sideTriangleTopWidth,
				sideTriangleTopHeight));
	}

	/**
	 * A new provider bound to this figure is created on each call.
	 */
	@Override
	protected ManhattanRaysProvider getManhattanRaysProvider() {
		return new OMLNodeManhattanRaysProvider(this);
	}
}
