/*
 * Draws a toolbar element as a gridded container with a framed title strip and boundary events
 * placed on all four sides. doUpdateFigure copies model state into fields: the name, the status
 * icons, the landmark and default flags, and the minimum title width. The size computations read
 * those fields. computePreferredSizeInfo also stores fBoundaryEventsOffset, which the side objects
 * built by createSide add to their offsets in constraint mode. doPaintFigure records
 * fLocalTitleBounds, so isOnTitleFigure answers false until a paint has happened with non-null
 * background bounds.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.ICustomDescriptorElement;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.ILandmarkElement;
import com.cyderex.ide.model.ILocalizedElement;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.model.ISecureElement;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public final class ToolbarFigure extends AbstractBoundaryElementsContainerFigure<IToolbar, IBoundaryEvent> {

	/**
	 * Height of the content figure in grid squares. It is also the vertical square count given to
	 * fitSize in computeCandidatePreferredBounds.
	 */
	private static final int CONTENT_FIGURE_VERTICAL_SQUARES = 12;

	/**
	 * Title strip bounds relative to the figure's own location. They are reset and recomputed on
	 * every paint, and stay null when no background bounds exist.
	 */
	private Rectangle fLocalTitleBounds;

	/**
	 * Filled by doUpdateFigure in a fixed order (home, key, lock, i18n, ajax, custom descriptor).
	 * doPaintFigure draws them in that order, 16 px apart.
	 */
	private final List<Image> icons = Lists.newArrayList();

	/**
	 * Created once, when the content pane is added. Until then it is null, and both the paint and
	 * the title-width code skip it.
	 */
	private ToggleButtonPart showHideToggleButton;

	private String name;

	private boolean isLandmark;

	private boolean isDefault;

	/**
	 * Minimum figure width, in grid squares, that fits the title row. It is recomputed by
	 * doUpdateFigure and used as a lower bound by both size computations.
	 */
	private int minTitleHorizontalSquares;

	/**
	 * Centering shift for boundary events, rewritten by every computePreferredSizeInfo call and
	 * read by the side objects only when constraintMode is true.
	 */
	final Point fBoundaryEventsOffset = new Point();

	public ToolbarFigure() {
		super(WebMLFigureConstants.MASTER_CONTAINER_BG_COLOR,
				new BoundaryElementsPositions.SideDescriptor[]{TOP, RIGHT, BOTTOM, LEFT}, BOTTOM);
	}

	@Override
	protected IFigure addContentPaneFigure(IFigure contentPaneFigure) {
		contentPaneFigure = super.addContentPaneFigure(contentPaneFigure);
		// A second content pane would trigger an IllegalStateException here, so the toggle button
		// is bound to exactly one pane.
		Preconditions.checkState(showHideToggleButton == null);
		showHideToggleButton = new ShowHideButtonPart(contentPaneFigure);
		return contentPaneFigure;
	}

	public boolean isOnTitleFigure(Point location) {
		if (fLocalTitleBounds == null || location == null) {
			return false;
		} else {
			// The point is copied so that translateToRelative does not alter the caller's point.
			location = location.getCopy();
			translateToRelative(location);
			// fLocalTitleBounds is local to the figure, so it is shifted by the figure location to
			// be compared in the same coordinates as the translated point.
			return fLocalTitleBounds.getTranslated(getLocation()).contains(location);
		}
	}

	@Override
	protected int getContentFigureHorizontalSquares() {
		return 20;
	}

	@Override
	protected int getContentFigureVerticalSquares() {
		return CONTENT_FIGURE_VERTICAL_SQUARES;
	}

	@Override
	protected Boolean isBackgroundBoundsEvenWidth() {
		return true;
	}

	@Override
	protected Boolean isBackgroundBoundsEvenHeight() {
		return true;
	}

	@Override
	public Insets getChildrenPaneInsets() {
		return new Insets(45, 25, 25, 25);
	}

	@Override
	public Shape createDragSourceFeedbackShape() {
		return null;
	}

	protected Point getDirectEditAbsoluteLocation() {
		Point loc = getLocation().getCopy();
		// Direct editing starts 20 px right of and 20 px below the figure's top-left corner,
		// converted to absolute viewer coordinates.
		loc.translate(20, 20);
		translateToAbsolute(loc);
		return loc;
	}

	@Override
	protected Point doComputeHighlightLabelLocation(int sideCode, Rectangle bounds, Dimension labelDimension) {
		// Top and right events share a top-right label, bottom events use a bottom-right label,
		// and left events use a top-left label. Any other code yields null.
		if (TOP.code == sideCode || RIGHT.code == sideCode) {
			return getHighlightTopRightLabelLocation(bounds, labelDimension);
		} else if (BOTTOM.code == sideCode) {
			return getHighlightBottomRightLabelLocation(bounds, labelDimension);
		} else if (LEFT.code == sideCode) {
			return getHighlightTopLeftLabelLocation(bounds, labelDimension);
		}
		return null;
	}

	@Override
	public Rectangle computeCandidatePreferredBounds(int wHint, int hHint) {
		Dimension dim = getDefaultPreferredSize(wHint, hHint);
		// The copy keeps the dimension returned by getDefaultPreferredSize unchanged by the 25 px
		// growth below.
		dim = dim.getCopy();
		dim.height += 25;
		dim.width += 25;
		// The width is at least 28 squares (20 + 8), or the title's minimum if that is larger.
		int w = Math.max(getContentFigureHorizontalSquares() + 8, minTitleHorizontalSquares);
		dim = IGridableFigure.Helper.fitSize(dim, w, getContentFigureVerticalSquares(), getGridSpacing(),
				Boolean.valueOf(true));
		return new Rectangle(getLocation(), dim);
	}

	@Override
	protected PreferredSizeInfo computePreferredSizeInfo(@Nonnull Dimension dim,
			@Nonnull BoundaryElementsPositions elementsPositions) {
		// Each event on the sparser of the two opposite sides needs 4 squares, plus 8 squares of
		// frame. For example, 3 top/bottom events give cw = 12 + 8 = 20 squares, raised to
		// minTitleHorizontalSquares if that is larger.
		int minVerticalEvents = elementsPositions.getMinElementsCount(LEFT, RIGHT);
		int minHorizontalEvents = elementsPositions.getMinElementsCount(TOP, BOTTOM);
		// horizontal squares count
		int cw = 0;
		if (minHorizontalEvents > 0) {
			cw = Math.max(cw, minHorizontalEvents * 4);
		}
		cw = Math.max(cw + 8, minTitleHorizontalSquares);
		// vertical squares count
		int ch = 0;
		if (minVerticalEvents > 0) {
			ch = Math.max(ch, minVerticalEvents * 4);
		}
		ch = ch + 8;
		// Square counts become pixels through the grid spacing, and never shrink the incoming
		// size.
		dim.width = Math.max(dim.width, cw * getGridSpacing());
		dim.height = Math.max(dim.height, ch * getGridSpacing());
		dim = IGridableFigure.Helper.fitSize(dim, 0, 0, getGridSpacing(), Boolean.valueOf(true));
		Dimension dimTemp = dim.getCopy();
		// Boundary slots are 20 px wide inside a 20 px margin on each end, and an odd slot count
		// is kept. For example, a width of 200 gives (200 - 40) / 20 = 8, which is lowered to 7,
		// so offset x = (160 - 140) / 2 = 10.
		int wCnt = (dimTemp.width - 40) / 20;
		if (wCnt % 2 == 0) {
			wCnt = Math.max(wCnt - 1, 0);
		}
		fBoundaryEventsOffset.x = (dimTemp.width - 40 - wCnt * 20) / 2;
		int hCnt = (dimTemp.height - 40) / 20;
		if (hCnt % 2 == 0) {
			hCnt = Math.max(hCnt - 1, 0);
		}
		// The same odd-count rule applies vertically, with 5 px added. A height of 160 gives 6 →
		// 5, so y = 5 + (120 - 100) / 2 = 15.
		fBoundaryEventsOffset.y = 5 + (dimTemp.height - 40 - hCnt * 20) / 2;
		Rectangle backgroundBounds = new Rectangle(new Point(), dim);
		// The background is inset 10 px left and right, 15 px at the top and 10 px at the bottom.
		// A 200 × 160 size gives (10, 15, 180, 135).
		backgroundBounds.x = 10;
		backgroundBounds.width = backgroundBounds.width - backgroundBounds.x * 2;
		backgroundBounds.y = 15;
		backgroundBounds.height = backgroundBounds.height - (backgroundBounds.y + 10);
		return new PreferredSizeInfo(dim, backgroundBounds);
	}

	@Override
	protected void doUpdateFigure(IToolbar toolbar, @Nonnull MFScrollingGraphicalViewer editPartViewer) {
		name = WebMLElementLabelProvider.INSTANCE.getText(toolbar);
		icons.clear();
		if (toolbar instanceof IHomeViewElement) {
			if (((IHomeViewElement) toolbar).isHome()) {
				icons.add(WebMLImages.get(WebMLImages.Key.HOME));
			}
		}
		if (toolbar instanceof IProtectedElement) {
			if (((IProtectedElement) toolbar).isProtected()) {
				icons.add(WebMLImages.get(WebMLImages.Key.KEY));
			}
		}
		if (toolbar instanceof ISecureElement) {
			if (((ISecureElement) toolbar).isSecureLocally()) {
				icons.add(WebMLImages.get(WebMLImages.Key.LOCK));
			}
		}
		if (toolbar instanceof ILocalizedElement) {
			if (((ILocalizedElement) toolbar).isLocalized()) {
				icons.add(WebMLImages.get(WebMLImages.Key.I18N));
			}
		}
		// Boolean.valueOf(String) is true only for "true" in any case, so a missing (null)
		// attribute counts as false.
		if (Boolean.valueOf(toolbar.valueOf("@ajaxEnabled"))) {
			icons.add(WebMLImages.get(WebMLImages.Key.AJAX));
		}
		if (toolbar instanceof ICustomDescriptorElement) {
			if (((ICustomDescriptorElement) toolbar).useCustomDescriptor()) {
				icons.add(WebMLImages.get(WebMLImages.Key.CUSTOM_DESCRIPTOR));
			}
		}
		isLandmark = (toolbar instanceof ILandmarkElement) && ((ILandmarkElement) toolbar).contributeLandmarks();
		isDefault = (toolbar instanceof IDefaultElement) && ((IDefaultElement) toolbar).isDefault();
		// The toggle is null before addContentPaneFigure runs. The element is then not handed
		// over, and the width formula below leaves out the toggle's 16 px.
		if (showHideToggleButton != null) {
			showHideToggleButton.setElement(toolbar);
		}
		// update minTitleHorizontalSquares
		int nameWidth = Controls.textExtent(name, Displays.getDisplay(), getTitleFont()).x;
		// The title row holds 20 px margins on both sides, 16 px per icon or marker, 16 px for the
		// toggle, the name and 20 px of slack, divided by 5 with truncation. For example, 2 icons,
		// a landmark, the toggle and a 60 px name give (40 + 48 + 16 + 60 + 20) / 5 = 36 squares.
		minTitleHorizontalSquares = (20 * 2 + (icons.size() + (isLandmark ? 1 : 0) + (isDefault ? 1 : 0)) * 16
				+ (showHideToggleButton != null ? 16 : 0) + nameWidth + 20) / 5;
	}

	@Override
	public BoundaryElementsPositions.Side createSide(final BoundaryElementsPositions.SideDescriptor sideDescriptor) {
		// The top side starts 20 px in from the left, plus offset x in constraint mode. Its
		// feedback is a 20 px band along the top edge, with a narrower band just below it inset 40
		// px on each end.
		if (sideDescriptor == TOP) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new Point(getEndingMargin() + (constraintMode ? fBoundaryEventsOffset.x : 0), 0);
				}

				@Override
				protected int getEndingMargin() {
					return 20;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					Rectangle r1 = new Rectangle(getEndingMargin(), 0, figureBounds.width - getEndingMargin() * 2, 20);
					Rectangle r2 = new Rectangle(40, r1.getBottom().y, figureBounds.width - 80, 20);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// The top intersection is the top edge from x = 20 to width - 20, leaving the
					// 20 px corners out.
					return new PointList(new int[]{20, 0, figureBounds.width - 20, 0});
				}
			};
		} else if (sideDescriptor == RIGHT) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// The right side runs along the last 20 px column, starting 20 px down, plus
					// offset y in constraint mode.
					return new Point(figureBounds.width - 20, 20 + (constraintMode ? fBoundaryEventsOffset.y : 0));
				}

				@Override
				protected int getEndingMargin() {
					return 15;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					Rectangle r1 = new Rectangle(figureBounds.width - 20, 0, 20, figureBounds.height);
					Rectangle r2 = new Rectangle(figureBounds.width - 40, 20, 40 - r1.width,
							figureBounds.height - 20 - 20);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// The path runs from the inset top corner out to the edge at y = 25, down to
					// height - 15, then back in to the bottom corner, giving chamfered corners.
					return new PointList(new int[]{figureBounds.width - 20, 0, figureBounds.width, 25, figureBounds.width, figureBounds.height - getEndingMargin(), figureBounds.width - 20, figureBounds.height});
				}
			};
		} else if (sideDescriptor == BOTTOM) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// The bottom mirrors the top, using the last 20 px row, with its inner
					// feedback band placed above it.
					return new Point(getEndingMargin() + (constraintMode ? fBoundaryEventsOffset.x : 0),
							figureBounds.height - 20);
				}

				@Override
				protected int getEndingMargin() {
					return 20;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					Rectangle r1 = new Rectangle(getEndingMargin(), figureBounds.height - 20,
							figureBounds.width - getEndingMargin() * 2, 20);
					Rectangle r2 = new Rectangle(40, r1.y - 20, figureBounds.width - 80, 20);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new PointList(new int[]{20, figureBounds.height, figureBounds.width - 20, figureBounds.height});
				}
			};
		} else if (sideDescriptor == LEFT) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// The left side mirrors the right at x = 0, with the inner feedback band to
					// the right of the 20 px column.
					return new Point(0, 20 + (constraintMode ? fBoundaryEventsOffset.y : 0));
				}

				@Override
				protected int getEndingMargin() {
					return 15;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					Rectangle r1 = new Rectangle(0, 0, 20, figureBounds.height);
					Rectangle r2 = new Rectangle(r1.right(), 20, 40 - r1.width, figureBounds.height - 20 - 20);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new PointList(new int[]{20, 0, 0, 25, 0, figureBounds.height - getEndingMargin(), 20, figureBounds.height});
				}
			};
		} else {
			// Descriptors other than the four constants get no side.
			return null;
		}
	}

	@Override
	protected void doPaintFigure(Graphics graphics) {
		graphics.pushState();
		try {
			Dimension dim = getSize();
			// paint title
			fLocalTitleBounds = null;
			Rectangle backgroundBounds = getBackgroundBoundsCopy();
			if (backgroundBounds != null) {
				graphics.fillRectangle(backgroundBounds);
				Rectangle r = backgroundBounds.getCopy();
				// Width and height shrink by 1 because draw2d's drawRectangle covers width + 1
				// pixels, and the smaller rectangle keeps the outline on the filled area.
				r.width--;
				r.height--;
				graphics.drawRectangle(r);
				// A separator line at y = 40 closes the title strip. With a background top of 15,
				// the title bounds are 25 px high.
				graphics.drawLine(20, 40, dim.width - 20, 40);
				fLocalTitleBounds = new Rectangle(r);
				fLocalTitleBounds.height = 40 - r.y;
			}
			// Icons and markers advance 16 px each, and a 3 px gap comes before the name. The name
			// uses the title font, and the previous font is restored even if drawing fails.
			Point pt = new Point(18, 20);
			Font oldFont = graphics.getFont();
			try {
				graphics.setForegroundColor(ColorConstants.black);
				graphics.setFont(JFaceFont.DEFAULT_FONT.get());
				for (Image icon : icons) {
					graphics.drawImage(icon, pt);
					pt.x += 16;
				}
				if (isLandmark) {
					graphics.drawText("[L]", pt);
					pt.x += 16;
				}
				if (isDefault) {
					graphics.drawText("[D]", pt);
					pt.x += 16;
				}
				pt.x += 3;
				graphics.setFont(getTitleFont());
				graphics.drawText(name, pt);
			} finally {
				graphics.setFont(oldFont);
			}
			if (showHideToggleButton != null) {
				// The toggle sits in the right margin, 16 px wide, 20 px from the edge plus 2, on
				// the title row's y.
				Point localLocation = new Point(dim.width - 20 - 16 + 2, pt.y);
				showHideToggleButton.drawImage(graphics, localLocation);
			}
		} finally {
			// restoreState is called before popState, so the pushed state is reapplied and then
			// discarded.
			graphics.restoreState();
			graphics.popState();
		}
	}

	@Override
	protected void doPaintLocalFigureBorder(Graphics graphics) {
		PrecisionRectangle bounds = new PrecisionRectangle(getFigureForBorder().getBounds());
		graphics.drawRectangle(bounds);
	}

	@Override
	protected void fillSideClips(@Nonnull List<Rectangle> clips) {
		PrecisionRectangle outer = new PrecisionRectangle(getBounds());
		// The background bounds must exist here. They are moved to parent coordinates so they line
		// up with getBounds().
		PrecisionRectangle inner = new PrecisionRectangle(getBackgroundBoundsCopy().translate(getLocation()));
		inner.shrink(1, 1);
		outer.expand(5, 5);
		double innerBottom = inner.preciseBottom();
		double innerRight = inner.preciseRight();
		// The strips above, right of, below and left of the inner background together cover the
		// frame ring of the outer bounds, which are expanded 5 px. The strips overlap at the
		// corners.
		clips.add(PrecisionRectangles.of(outer.preciseX, outer.preciseY, outer.preciseWidth,
				inner.preciseY - outer.preciseY));
		clips.add(PrecisionRectangles.of(innerRight, outer.preciseY, outer.preciseRight() - innerRight,
				outer.preciseHeight));
		clips.add(PrecisionRectangles.of(outer.preciseX, innerBottom, outer.preciseWidth, outer.preciseBottom()
				- innerBottom));
		clips.add(PrecisionRectangles.of(outer.preciseX, outer.preciseY, inner.preciseX - outer.preciseX,
				outer.preciseHeight));
	}

	/**
	 * Static constants are initialised at class initialisation, before any constructor runs, so
	 * declaring them last still hands the constructor non-null values.
	 * doComputeHighlightLabelLocation compares against their codes 0–3.
	 */
	private static final BoundaryElementsPositions.SideDescriptor TOP = new BoundaryElementsPositions.SideDescriptor(0,
			"Top", null, true, true);

	private static final BoundaryElementsPositions.SideDescriptor RIGHT = new BoundaryElementsPositions.SideDescriptor(1,
			"Right", null, false, true);

	private static final BoundaryElementsPositions.SideDescriptor BOTTOM = new BoundaryElementsPositions.SideDescriptor(2,
			"Bottom", null, true, false);

	private static final BoundaryElementsPositions.SideDescriptor LEFT = new BoundaryElementsPositions.SideDescriptor(3,
			"Left", null, false, false);

}
