/*
 * Draws a panel node for a graphical editor: a framed background, a title row with status icons,
 * text markers and the element name, and a show/hide toggle button. It also sizes the figure and
 * defines four straight sides on which boundary events are placed. doUpdateFigure reads the model
 * element and stores the name, icons, flags and the minimum title width, which sizing and painting
 * later read. Painting records the title area that isOnTitleFigure hit-tests against.
 * computePreferredSizeInfo stores fBoundaryEventsOffset, which each side's getOffset adds only in
 * constraint mode.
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
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.ICustomDescriptorElement;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.ILandmarkElement;
import com.cyderex.ide.model.ILocalizedElement;
import com.cyderex.ide.model.ILoginPanel;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.model.ISecureElement;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public final class PanelFigure extends
		AbstractBoundaryElementsContainerFigure<IPanel, IBoundaryEvent> {

	/**
	 * Background used instead of the default page color when the element is a content page.
	 */
	private static final Color CONTENT_PAGE_BG_COLOR = new Color(null, 236,
		236, 236);
	
	static final int TITLE_ICON_WIDTH = 16;

	/**
	 * Minimum content size in grid squares; computeCandidatePreferredBounds adds 8 squares to the
	 * horizontal count before fitting.
	 */
	static final int CONTENT_FIGURE_HORIZONTAL_SQUARES = 20;
	static final int CONTENT_FIGURE_VERTICAL_SQUARES = 28;

	static final int TITLE_SQUARES = 4;
	public static final int TITLE_HEIGHT = 20;
	/**
	 * Vertical pixel position of the line under the title; painting draws this line at y = 40 and
	 * ends the title hit area there.
	 */
	static final int TITLE_FULL_HEIGHT = 40;
	static final int VERTICAL_INDENT = 20;

	public static final int INTERNAL_CONTENT_MARGIN = 5;
	public static final int TOP_INSETS = 45;
	public static final int LEFT_INSETS = 25;
	static final int RIGHT_INSETS = 25;
	static final int BOTTOM_INSETS = 25;

	/**
	 * Inset used for the inner feedback bands on the top and bottom sides, and the total feedback
	 * width on the left and right sides.
	 */
	static final int LEFT_RIGHT_FEEDBACK_WIDTH = 40;
	
	static final int TITLE_X = 20;
	static final int TITLE_Y = 20;

	private final List<Image> icons = Lists.newArrayList();

	private ToggleButtonPart showHideToggleButton;

	private String name;
	private Rectangle fLocalTitleBounds;
	private boolean isLandmark;
	private boolean isDefault;
	private boolean isAbstract;

	// offset used to center the boundary events along the sides
	final Point fBoundaryEventsOffset = new Point();
	
	/**
	 * Minimum width in 5-pixel units that the title row needs; computed in doUpdateFigure and used
	 * as a lower bound by both sizing methods.
	 */
	private int minTitleHorizontalSquares;

	/**
	 * Side codes 0 to 3 identify TOP, RIGHT, BOTTOM and LEFT; createSide matches these instances
	 * by identity, so other descriptor objects get no side.
	 */
	private static final com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.SideDescriptor TOP = new BoundaryElementsPositions.SideDescriptor(
			0, "Top", null, true, true);
	private static final com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.SideDescriptor RIGHT = new BoundaryElementsPositions.SideDescriptor(
			1, "Right", null, false, true);
	private static final com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.SideDescriptor BOTTOM = new BoundaryElementsPositions.SideDescriptor(
			2, "Bottom", null, true, false);
	private static final com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.SideDescriptor LEFT = new BoundaryElementsPositions.SideDescriptor(
			3, "Left", null, false, false);

	public PanelFigure() {
		super(WebMLFigureConstants.PAGE_BG_COLOR, new BoundaryElementsPositions.SideDescriptor[] { TOP,
				RIGHT, BOTTOM, LEFT }, BOTTOM);
	}

	/**
	 * Returns false until the first paint has set fLocalTitleBounds. The point is copied so the
	 * caller's instance is not changed, and then made relative. The stored title bounds are local,
	 * so they are shifted by the figure location before the test.
	 */
	public boolean isOnTitleFigure(Point location) {
		if (fLocalTitleBounds != null && location != null) {
			location = location.getCopy();
			translateToRelative(location);
			return fLocalTitleBounds.getTranslated(getLocation()).contains(
				location);
		}
		return false;
	}

	@Override
	protected IFigure addContentPaneFigure(IFigure contentPaneFigure) {
		contentPaneFigure = super.addContentPaneFigure(contentPaneFigure);
		// The toggle button is bound to the first content pane; a second call fails this check
		// instead of creating a second button.
		Preconditions.checkState(showHideToggleButton == null);
		showHideToggleButton = new ShowHideButtonPart(contentPaneFigure);
		return contentPaneFigure;
	}

	@Override
	protected int getContentFigureHorizontalSquares() {
		return CONTENT_FIGURE_HORIZONTAL_SQUARES;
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
		return new Insets(TOP_INSETS, LEFT_INSETS, RIGHT_INSETS, BOTTOM_INSETS);
	}

	@Override
	public Shape createDragSourceFeedbackShape() {
		return null;
	}

	/**
	 * Starts at the title text origin (TITLE_X, TITLE_Y) inside the figure and converts it to
	 * absolute viewer coordinates.
	 */
	protected Point getDirectEditAbsoluteLocation() {
		Point loc = getLocation().getCopy();
		loc.translate(TITLE_X, TITLE_Y);
		translateToAbsolute(loc);
		return loc;
	}

	@Override
	protected Point doComputeHighlightLabelLocation(int sideCode,
			Rectangle bounds, Dimension labelDimension) {
		// TOP and RIGHT share the top-right label placement; a code outside 0 to 3 yields null.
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
		dim = dim.getCopy();
		dim.height += BOTTOM_INSETS;
		dim.width += RIGHT_INSETS;
		int w = Math.max(getContentFigureHorizontalSquares() + 8, minTitleHorizontalSquares);
		dim = IGridableFigure.Helper
			.fitSize(dim, w,
				getContentFigureVerticalSquares(),
				getGridSpacing(), true);
		return new Rectangle(getLocation(), dim);
	}

	@Override
	protected PreferredSizeInfo computePreferredSizeInfo(@Nonnull Dimension dim,
			@Nonnull BoundaryElementsPositions elementsPositions) {
		// Sizes the figure in grid squares. Each event on the busier side of a pair takes 4
		// squares, and 8 squares are added for margins. The width also never drops below the title
		// minimum.
		int minVerticalEvents = elementsPositions.getMinElementsCount(LEFT,
			RIGHT);
		int minHorizontalEvents = elementsPositions.getMinElementsCount(TOP,
			BOTTOM);
		int cw = 0;
		if (minHorizontalEvents > 0) {
			cw = Math.max(cw, minHorizontalEvents * 4);
		}
		cw = Math.max(cw + 8, minTitleHorizontalSquares);
		int ch = 0;
		if (minVerticalEvents > 0) {
			ch = Math.max(ch, minVerticalEvents * 4);
		}
		ch += 8;
		dim.width = Math.max(dim.width, cw * getGridSpacing());
		dim.height = Math.max(dim.height, ch * getGridSpacing());
		dim = IGridableFigure.Helper.fitSize(dim, 0, 0, getGridSpacing(), true);
		Dimension dimTemp = dim.getCopy();
		// Centers an odd number of 20-pixel event slots. For a width of 200: (200 - 40) / 20 = 8
		// is even, so 7 slots are used and the x offset is (160 - 140) / 2 = 10.
		int wCnt = (dimTemp.width - LEFT_RIGHT_FEEDBACK_WIDTH)
				/ 20;
		if (wCnt % 2 == 0) {
			wCnt = Math.max(wCnt - 1, 0);
		}
		fBoundaryEventsOffset.x = (dimTemp.width - LEFT_RIGHT_FEEDBACK_WIDTH - wCnt
				* 20) / 2;
		// Vertical equivalent, offset by the content margin. For a height of 300: (300 - 40) / 20
		// = 13 is odd and kept, and the y offset is 5 + (260 - 260) / 2 = 5.
		int hCnt = (dimTemp.height - 40)
				/ 20;
		if (hCnt % 2 == 0) {
			hCnt = Math.max(hCnt - 1, 0);
		}
		fBoundaryEventsOffset.y = INTERNAL_CONTENT_MARGIN
				+ (dimTemp.height - 40 - hCnt
						* 20) / 2;
		// Background sits 10 pixels in from each side, 15 pixels from the top and 10 from the
		// bottom. A 200 x 300 size gives (10, 15, 180, 275).
		Rectangle backgroundBounds = new Rectangle(new Point(), dim);
		backgroundBounds.x = 10;
		backgroundBounds.width -= backgroundBounds.x * 2;
		backgroundBounds.y = 15;
		backgroundBounds.height -= backgroundBounds.y
				+ 10;
		return new PreferredSizeInfo(dim, backgroundBounds);
	}

	@Override
	protected void doUpdateFigure(IPanel page,
			@Nonnull MFScrollingGraphicalViewer editPartViewer) {
		// Rebuilds all title state from the element. The order of additions to icons is the
		// left-to-right order in which the title row draws them.
		name = WebMLElementLabelProvider.INSTANCE.getText(page);
		icons.clear();
		if (page instanceof IHomeViewElement
				&& ((IHomeViewElement) page).isHome()) {
			icons.add(WebMLImages.HOME.get());
		}
		if (page instanceof ILoginPanel
				&& ((ILoginPanel) page).isLogin()) {
			icons.add(WebMLImages.LOGIN.get());
		}
		// Content pages get their own background. Otherwise abstract pages get the abstract color,
		// and everything else gets the plain page color.
		if (page instanceof IPage && ((IPage) page).isContentPage()) {
			icons.add(WebMLImages.CONTENT_PAGE.get());
			setBackgroundColor(CONTENT_PAGE_BG_COLOR);
		}
		else if (page instanceof IAbstractPage) {
			setBackgroundColor(WebMLFigureConstants.ABSTRACT_PAGE_BG_COLOR);
		} else {
			setBackgroundColor(WebMLFigureConstants.PAGE_BG_COLOR);
		}
		if (page instanceof IProtectedElement
				&& ((IProtectedElement) page).isProtected()) {
			icons.add(WebMLImages.KEY.get());
		}
		if (page instanceof ISecureElement
				&& ((ISecureElement) page).isSecureLocally()) {
			icons.add(WebMLImages.LOCK.get());
		}
		if (page instanceof ILocalizedElement
				&& ((ILocalizedElement) page).isLocalized()) {
			icons.add(WebMLImages.I18N.get());
		}
		// Boolean.valueOf(String) is true only for "true", ignoring case. A missing attribute
		// value leaves the AJAX icon off.
		if (Boolean.valueOf(page.valueOf("@ajaxEnabled"))) {
			icons.add(WebMLImages.AJAX.get());
		}
		if (page instanceof ICustomDescriptorElement
				&& ((ICustomDescriptorElement) page).useCustomDescriptor()) {
			icons.add(WebMLImages.CUSTOM_DESCRIPTOR.get());
		}
		isLandmark = (page instanceof ILandmarkElement)
				&& ((ILandmarkElement) page).contributeLandmarks();
		isDefault = (page instanceof IDefaultElement)
				&& ((IDefaultElement) page).isDefault();
		isAbstract = (page instanceof IAbstractPage);
		if (showHideToggleButton != null) {
			showHideToggleButton.setElement(page);
		}
		
		// The width of the abstract marker is measured once and shared by all instances. It must
		// be set here before painting uses it for an abstract element.
		if (ABSTRACT_TEXT_WITH == null) {
			ABSTRACT_TEXT_WITH = Controls.textExtent(ABSTRACT_TITLE,
					Displays.getDisplay(), getTitleFont()).x + 2;
		}
		
		int nameWidth = Controls.textExtent(name, Displays.getDisplay(), getTitleFont()).x;
		// Sums the pixel width of the title row and divides it by 5. Two icons, no flags, a toggle
		// button and a 60-pixel name give (40 + 32 + 16 + 60 + 20) / 5 = 33.
		minTitleHorizontalSquares =
				( 
					TITLE_X * 2
					+ (icons.size() + (isLandmark?1:0) + (isDefault?1:0)) * TITLE_ICON_WIDTH
					+ (isAbstract ? ABSTRACT_TEXT_WITH: 0)
					+ (showHideToggleButton != null ? TITLE_ICON_WIDTH: 0)
					+ nameWidth
					+ 20
				) / 5;
	}

	/**
	 * Marker text drawn for abstract elements; its measured width plus 2 is kept in
	 * ABSTRACT_TEXT_WITH.
	 */
	private static  final String ABSTRACT_TITLE = "[Abstract]"; 
	private static Integer ABSTRACT_TEXT_WITH;
	
	@Override
	public BoundaryElementsPositions.Side createSide(final BoundaryElementsPositions.SideDescriptor sideDescriptor) {
		if (sideDescriptor == TOP) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull final Rectangle figureBounds, boolean constraintMode) {
					// Events start 20 pixels from the left corner; in constraint mode they are
					// shifted right by the centering offset.
					return new Point(getEndingMargin() + (constraintMode?fBoundaryEventsOffset.x:0),
							0);
				}

				@Override
				protected int getEndingMargin() {
					return 20;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds, boolean constraintMode) {
					// r1 is the 20-pixel band along the top edge between the 20-pixel end margins.
					// r2 is the band just below it, inset 40 pixels from each side.
					Rectangle r1 = new Rectangle(getEndingMargin(), 0,
							figureBounds.width - 2 * getEndingMargin(),
							20);
					Rectangle r2 = new Rectangle(LEFT_RIGHT_FEEDBACK_WIDTH,
							r1.getBottom().y, figureBounds.width
									- 2 * LEFT_RIGHT_FEEDBACK_WIDTH, 20);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new PointList(new int[] { 20, 0,
							figureBounds.width - 20, 0 });
				}
			};
		}

		if (sideDescriptor == RIGHT) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Events run down the right edge starting 20 pixels below the top, plus the
					// vertical centering offset in constraint mode.
					return new Point(figureBounds.width - 20,
							20 + (constraintMode?fBoundaryEventsOffset.y:0));
				}

				@Override
				protected int getEndingMargin() {
					return 15;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// r1 covers the full-height 20-pixel strip at the right edge. r2 is the
					// 20-pixel strip inside it, from the title height down to 20 pixels above the
					// bottom.
					Rectangle r1 = new Rectangle(figureBounds.width - 20,
						0, 20, figureBounds.height);
					Rectangle r2 = new Rectangle(figureBounds.width
							- (LEFT_RIGHT_FEEDBACK_WIDTH),
						TITLE_HEIGHT, LEFT_RIGHT_FEEDBACK_WIDTH - r1.width,
						figureBounds.height - TITLE_HEIGHT - 20);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Outline of the right side: down from the top corner to y = 25 at the edge,
					// straight down to height - 15, then back in 20 pixels at the bottom.
					return new PointList(new int[] {
						figureBounds.width - 20,
						0,
						figureBounds.width,
						25,
						figureBounds.width,
						figureBounds.height - getEndingMargin(),
						figureBounds.width - 20,
						figureBounds.height});
				}
			};
		}
		if (sideDescriptor == BOTTOM) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Mirrors the top side at the bottom edge, with events at height - 20.
					return new Point(
					getEndingMargin() + (constraintMode?fBoundaryEventsOffset.x:0),
							figureBounds.height - 20);
				}

				@Override
				protected int getEndingMargin() {
					return 20;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds, boolean constraintMode) {
					// r1 is the bottom band between the end margins; r2 is the inset band directly
					// above it.
					Rectangle r1 = new Rectangle(getEndingMargin(), figureBounds.height
							- 20,
							figureBounds.width - 2 * getEndingMargin(),
							20);
					Rectangle r2 = new Rectangle(LEFT_RIGHT_FEEDBACK_WIDTH, r1.y
							- 20, figureBounds.width
							- 2 * LEFT_RIGHT_FEEDBACK_WIDTH,
							20);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new PointList(new int[] { 20,
							figureBounds.height,
							figureBounds.width - 20,
							figureBounds.height });
				}
			};
		}
		if (sideDescriptor == LEFT) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new Point(0,
						20 + (constraintMode?fBoundaryEventsOffset.y:0));
				}

				@Override
				protected int getEndingMargin() {
					return 15;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds, @Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// r1 is the full-height 20-pixel strip at the left edge, and r2 is the next 20
					// pixels inward, below the title.
					Rectangle r1 = new Rectangle(0, 0,
							20, figureBounds.height);
					Rectangle r2 = new Rectangle(r1.right(), TITLE_HEIGHT,
							LEFT_RIGHT_FEEDBACK_WIDTH - r1.width,
							figureBounds.height - TITLE_HEIGHT
									- 20);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Mirror of the right-side outline at x = 0.
					return new PointList(new int[] {
							20,
							0,
							0,
							25,
							0,
							figureBounds.height - getEndingMargin(),
							20,
							figureBounds.height });
				}
			};
		}
		return null;
	}

	@Override
	protected void doPaintFigure(Graphics graphics) {
		graphics.pushState();
		try {
			Dimension dim = getSize();
			// Cleared first so a figure without background bounds reports no title area.
			fLocalTitleBounds = null;
			Rectangle b = getBackgroundBoundsCopy();
			if (b != null) {
				graphics.fillRectangle(b);
				Rectangle r = b.getCopy();
				// Width and height shrink by one so the outline stays within the filled area.
				r.width--;
				r.height--;
				graphics.drawRectangle(r);

				graphics.drawLine(TITLE_X,
					40,
					dim.width - TITLE_X, 40);
				
				fLocalTitleBounds = new Rectangle(r);
				// The title area spans from the top of the background down to the title line; with
				// the usual y of 15 it is 25 pixels tall.
				fLocalTitleBounds.height = 40 - r.y;
			}
			Point pt = new Point(TITLE_X - 2,
					TITLE_Y);
			Font oldFont = graphics.getFont();
			try {
				graphics.setForegroundColor(ColorConstants.black);
				graphics.setFont(JFaceFont.DEFAULT_FONT.get());
				for (Image icon : icons) {
					graphics.drawImage(icon, pt);
					pt.x += TITLE_ICON_WIDTH;
				}
				if (isLandmark) {
					graphics.drawText("[L]", pt);
					pt.x += TITLE_ICON_WIDTH;
				}
				if (isAbstract) {
					graphics.drawText(ABSTRACT_TITLE, pt);
					pt.x += ABSTRACT_TEXT_WITH;
				}
				if (isDefault) {
					graphics.drawText("[D]", pt);
					pt.x += TITLE_ICON_WIDTH;
				}
				// Small gap between the markers and the name, which uses the title font rather
				// than the default font.
				pt.x += 3;
				graphics.setFont(getTitleFont());
				graphics.drawText(name, pt);
			} finally {
				graphics.setFont(oldFont);
			}
			if (showHideToggleButton != null) {
				// Placed flush with the right title margin, on the same baseline as the name.
				Point localLocation = new Point(dim.width
						- TITLE_X - TITLE_ICON_WIDTH + 2,
						pt.y);
				showHideToggleButton.drawImage(graphics, localLocation);
			}
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	@Override
	protected void doPaintLocalFigureBorder(Graphics graphics) {
		PrecisionRectangle bounds = new PrecisionRectangle(
			getFigureForBorder().getBounds());
		graphics.drawRectangle(bounds);
	}

	@Override
	protected void fillSideClips(@Nonnull List<Rectangle> clips) {
		// Adds four strips that cover the band between the figure bounds, grown by the content
		// margin, and the background shrunk by one pixel. The order is top, right, bottom, left,
		// and the strips overlap at the corners.
		PrecisionRectangle outer = new PrecisionRectangle(getBounds());
		PrecisionRectangle inner = new PrecisionRectangle(
			getBackgroundBoundsCopy().translate(getLocation()));
		inner.shrink(1, 1);
		outer.expand(INTERNAL_CONTENT_MARGIN, INTERNAL_CONTENT_MARGIN);
		double innerBottom = inner.preciseBottom();
		double innerRight = inner.preciseRight();
		clips.add(PrecisionRectangles.of(outer.preciseX, outer.preciseY,
				outer.preciseWidth, inner.preciseY - outer.preciseY));
		clips.add(PrecisionRectangles.of(innerRight, outer.preciseY,
				outer.preciseRight() - innerRight, outer.preciseHeight));
		clips.add(PrecisionRectangles.of(outer.preciseX, innerBottom,
				outer.preciseWidth, outer.preciseBottom() - innerBottom));
		clips.add(PrecisionRectangles.of(outer.preciseX, outer.preciseY,
				inner.preciseX - outer.preciseX, outer.preciseHeight));
	}

}
