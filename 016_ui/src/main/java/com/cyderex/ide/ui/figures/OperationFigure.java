/*
 * Draws an operation node as a grey rounded body with a row of small icons and a title above a
 * separator line, a large component-type icon below it, and boundary elements arranged on all four
 * sides. doUpdateFigure reads the model: unit type, title font, label, icons and the title's pixel
 * width. That width becomes minTitleHorizontalSquares, which both size computations use as a lower
 * bound on width. computePreferredSizeInfo also fills fBoundaryEventsOffset, which the side
 * objects built by createSide add in constraint mode to centre boundary elements. doPaintFigure,
 * the border painter and fillSideClips all work from the background bounds produced during sizing.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentType;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public final class OperationFigure extends
		AbstractBoundaryElementsContainerFigure<IOperation, IBoundaryElement>
		implements IPluginComponentFigure {

	/**
	 * Corner arc of the rounded body, also used as its horizontal inset from the figure edge and
	 * scaled by zoom for drag feedback.
	 */
	private static final int ARC = 10;
	static final Color BG_COLOR = new Color(null, 224, 224, 224);

	// Paddings
	private static final int VERTICAL_INDENT = 20;

	// Figures
	private final List<Image> icons = Lists.newArrayList();
	/**
	 * Label text from the label provider, set on each update and drawn after the icons.
	 */
	private String name;
	/**
	 * Grid squares the title row needs, derived from the text width in doUpdateFigure; it stays 0
	 * until the first update.
	 */
	private int minTitleHorizontalSquares;
	/**
	 * Centring offset for boundary elements, written by computePreferredSizeInfo and read by the
	 * side offsets only in constraint mode.
	 */
	final Point fBoundaryEventsOffset = new Point();
	@Deprecated
	private ViewComponentPartFigureTemp viewComponentPartFigure;
	/**
	 * Fixed by the first update; later updates must resolve to an equal type.
	 */
	private IComponentType fUnitType;
	/**
	 * Resolved once and cached; a null result is looked up again on the next update.
	 */
	private String titleFontXPath;
	private Font titleFont;

	/**
	 * Registers the four sides in TOP, RIGHT, BOTTOM, LEFT order and also passes BOTTOM on its
	 * own; createSide matches these same instances by identity.
	 */
	public OperationFigure() {
		super(BG_COLOR, new BoundaryElementsPositions.SideDescriptor[] {TOP, RIGHT, BOTTOM,
				LEFT}, BOTTOM);
	}

	@Override
    protected Font getTitleFont() {
		return titleFont;
	}

	@Override
	public IComponentType getUnitType() {
		return fUnitType;
	}

	@Override
	protected int getContentFigureHorizontalSquares() {
		// Together with the 8 squares added in computeCandidatePreferredBounds, this gives a
		// default width of 20 grid squares.
		return 12;
	}
	
	@Override
	protected int getContentFigureVerticalSquares() {
		return 0;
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
		return ViewComponentFigure.CHILDREN_PANE_INSETS;
	}

	protected Point getDirectEditAbsoluteLocation() {
		// The location is copied so that translating it leaves the figure's own location
		// unchanged.
		Point loc = getLocation().getCopy();
		loc.translate(VERTICAL_INDENT, VERTICAL_INDENT);
		// Moves the point 20 pixels right and down from the figure origin, then converts it to
		// absolute coordinates for the direct-edit control.
		translateToAbsolute(loc);
		return loc;
	}

	@Override
	protected Point doComputeHighlightLabelLocation(int sideCode,
			Rectangle bounds, Dimension labelDimension) {
		// Any call to this for an operation figure throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public Rectangle computeCandidatePreferredBounds(int wHint, int hHint) {

		// Take default size.
		Dimension dim = getDefaultPreferredSize(wHint, hHint);
		// 12 content squares plus 8 gives 20; the title requirement below can raise it but not
		// lower it.
		int wCnt = getContentFigureHorizontalSquares() + 8;

		// Add base space for title.
		dim = dim.getCopy();
		dim.height += 30;
		dim.height += ViewComponentFigure.CHILDREN_PANE_INSETS.getHeight();
		dim.width += ViewComponentFigure.CHILDREN_PANE_INSETS.getWidth();

		int w = Math.max(wCnt, minTitleHorizontalSquares);

		// Snaps the size to the grid using w horizontal squares and no vertical minimum; for
		// example, with minTitleHorizontalSquares 35 the width is fitted to 35 squares rather than
		// 20.
		dim = IGridableFigure.Helper.fitSize(dim, w,
				getContentFigureVerticalSquares(),
				getGridSpacing(), Boolean.TRUE);

		// The origin is shifted up and left by the children-pane insets, so the candidate bounds
		// begin outside the plain location.
		return new Rectangle(getLocation().getTranslated(
				-ViewComponentFigure.CHILDREN_PANE_INSETS.left,
				-ViewComponentFigure.CHILDREN_PANE_INSETS.top), dim);
	}

	@Override
	protected PreferredSizeInfo computePreferredSizeInfo(
			@Nonnull Dimension prefferedSize,
			@Nonnull BoundaryElementsPositions boundaryElementsPositions) {
		// Handle boundary elements placement.
		int vWrappableCnt = boundaryElementsPositions.getMinElementsCount(LEFT,
				RIGHT);
		// Each element on the busier of the wrappable sides reserves 4 squares; for example, 2
		// elements on top or bottom give 8 squares, plus 8 makes 16 before the title minimum
		// applies.
		int hWrappableCnt = boundaryElementsPositions.getMinElementsCount(TOP,
				BOTTOM);
		int wCnt = 0;
		if (hWrappableCnt > 0) {
			wCnt = Math.max(wCnt, hWrappableCnt * 4);
		}
		wCnt = Math.max(wCnt + 8, minTitleHorizontalSquares);
		int hCnt = 0;
		if (vWrappableCnt > 0) {
			hCnt = Math.max(hCnt, vWrappableCnt * 4);
		}
		// Eight squares are always added, so a figure with no side elements is still at least 8
		// squares high.
		hCnt += 8;
		prefferedSize.width = Math.max(prefferedSize.width, wCnt
				* getGridSpacing());
		prefferedSize.height = Math.max(prefferedSize.height, hCnt
				* getGridSpacing());

		prefferedSize = IGridableFigure.Helper.fitSize(prefferedSize, 0, 0,
				getGridSpacing(), Boolean.TRUE);

		Dimension dimTemp = prefferedSize.getCopy();
		// Counts the 20-pixel slots between the two 20-pixel indents and forces the count to be
		// odd. For example, width 200 gives (200-40)/20 = 8, reduced to 7, so the offset is
		// (160-140)/2 = 10.
		wCnt = (dimTemp.width - VERTICAL_INDENT * 2) / 20;
		if (wCnt % 2 == 0) {
			wCnt = Math.max(wCnt - 1, 0);
		}
		fBoundaryEventsOffset.x = (dimTemp.width - VERTICAL_INDENT * 2 - wCnt
				* 20) / 2;
		// Same odd-slot rule vertically, plus 5. For example, height 160 gives 6, reduced to 5, so
		// y = 5 + (120-100)/2 = 15.
		hCnt = (dimTemp.height - VERTICAL_INDENT * 2) / 20;
		if (hCnt % 2 == 0) {
			hCnt = Math.max(hCnt - 1, 0);
		}
		fBoundaryEventsOffset.y = 5
				+ (dimTemp.height - VERTICAL_INDENT * 2
						- hCnt * 20) / 2;

		// Make background bounds
		Rectangle backgroundBounds = new Rectangle(new Point(), prefferedSize);
		// The body is inset by ARC on the left and right, starts at y=15, and loses 15+ARC from
		// its height. For a 200x160 size this gives (10,15,180,135).
		backgroundBounds.x = ARC;
		backgroundBounds.width -= backgroundBounds.x * 2;
		backgroundBounds.y = VERTICAL_INDENT - 5;
		backgroundBounds.height -= backgroundBounds.y + ARC;

		return new PreferredSizeInfo(prefferedSize, backgroundBounds);
	}

	/**
	 * Side descriptors with indices 0 to 3; createSide compares against these exact instances.
	 */
	private static final BoundaryElementsPositions.SideDescriptor TOP = new BoundaryElementsPositions.SideDescriptor(0,
			"Top", null, true, true);
	private static final BoundaryElementsPositions.SideDescriptor RIGHT = new BoundaryElementsPositions.SideDescriptor(1,
			"Right", null, false, true);
	private static final BoundaryElementsPositions.SideDescriptor BOTTOM = new BoundaryElementsPositions.SideDescriptor(2,
			"Bottom", null, true, false);
	private static final BoundaryElementsPositions.SideDescriptor LEFT = new BoundaryElementsPositions.SideDescriptor(3,
			"Left", null, false, false);

	@Override
	protected void doUpdateFigure(IOperation operation,
			@Nonnull MFScrollingGraphicalViewer editPartViewer) {

		// Set unit type.
		ComponentsProjectType componentsProjectType = UnitFigureHelper
				.getComponentsProjectTypeFromViewer(editPartViewer);
		// Later updates must yield a type equal to the first one, otherwise checkState throws
		// IllegalStateException.
		IComponentType unitType = (IComponentType) UnitHelper.getTopPluginType(operation,
				componentsProjectType);
		if (fUnitType == null) {
			fUnitType = unitType;
		} else {
			Preconditions.checkState(fUnitType.equals(unitType),
					"Invalid component type %s instead of %s", unitType,
					fUnitType);
		}

		// Set title font.
		if (titleFontXPath == null) {
			// The cast assumes every operation passed here is also an IPluginComponent.
			titleFontXPath = UnitFigureFactory.getTitleFontXPath((IPluginComponent) operation, componentsProjectType);
		}
		// An italic title is used only when the XPath is non-empty and selects an element of the
		// operation; every other case uses the base font.
		if (!Strings.isNullOrEmpty(titleFontXPath)) {
			if (operation.selectSingleElement(titleFontXPath) != null) {
				titleFont = FontHelper.ITALIC_FONT;
			} else {
				titleFont = FontHelper.BASE_FONT;
			}
		} else {
			titleFont = FontHelper.BASE_FONT;
		}
		
		// Set name.
		name = WebMLElementLabelProvider.INSTANCE.getText(operation);

		// Set icons
		icons.clear();
		// The icon list is rebuilt from scratch on each update: first the custom-descriptor icon,
		// then the key icon.
		if (operation.useCustomDescriptor()) {
			icons.add(WebMLImages.CUSTOM_DESCRIPTOR.get());
		}
		// Only an operation whose qualified name is exactly "Solicit" and whose @protectedByToken
		// is "true" (in any case) gets the key icon.
		boolean isProtectedSolicit = "Solicit"
				.equals(operation.getQualifiedName())
				&& "true".equalsIgnoreCase(operation
						.valueOf("@protectedByToken"));
		if (isProtectedSolicit) {
			icons.add(WebMLImages.KEY.get());
		}

		// The font has to be chosen before this line, because the text is measured with
		// getTitleFont().
		int nameWidth = Controls.textExtent(name, Displays.getDisplay(),
				getTitleFont()).x;
		// This is an exception computed for normal size figure
		minTitleHorizontalSquares = (2 * VERTICAL_INDENT + icons.size()
				* 16 + nameWidth + VERTICAL_INDENT)
				/ 5;

		// update/create children figures
		viewComponentPartFigure.update(this);
	}

	@Override
	public BoundaryElementsPositions.Side createSide(BoundaryElementsPositions.SideDescriptor sideDescriptor) {
		// Any descriptor other than the four registered ones gets null.
		if (sideDescriptor == TOP) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// Elements start 20 pixels in from the left edge, plus the horizontal centring
					// offset in constraint mode.
					return new Point(getEndingMargin()
							+ (constraintMode ? fBoundaryEventsOffset.x : 0),
							0);
				}

				@Override
				protected int getEndingMargin() {
					return 20;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Two 20-pixel feedback bands: the outer strip along the top edge, and a
					// narrower one under it. For width 200 they are (20,0,160,20) and
					// (40,20,120,20).
					Rectangle r1 = new Rectangle(getEndingMargin(), 0,
							figureBounds.width - getEndingMargin()
									* 2, VERTICAL_INDENT);
					Rectangle r2 = new Rectangle(2 * VERTICAL_INDENT, r1.getBottom().y,
							figureBounds.width - 2 * VERTICAL_INDENT * 2,
							VERTICAL_INDENT);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// A straight segment along y=0 that skips the 20-pixel corners at each end.
					return new PointList(new int[] {
							VERTICAL_INDENT,
							0,
							figureBounds.width - VERTICAL_INDENT,
							0
					});
				}
			};
		} else if (sideDescriptor == RIGHT) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// Elements sit in the 20-pixel strip at the right edge, starting 20 pixels
					// down, plus the vertical centring offset in constraint mode.
					return new Point(
							figureBounds.width - 20,
							VERTICAL_INDENT
									+ (constraintMode ? fBoundaryEventsOffset.y
											: 0));
				}

				@Override
				protected int getEndingMargin() {
					return 15;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// r1 is the full-height 20-pixel strip at the right edge; r2 is the 20-pixel
					// column just inside it, leaving out 20 pixels at the top and bottom.
					Rectangle r1 = new Rectangle(figureBounds.width - 20,
							0, 20, figureBounds.height);
					Rectangle r2 = new Rectangle(figureBounds.width - 2
							* 20, VERTICAL_INDENT,
							2 * 20 - r1.width,
							figureBounds.height - VERTICAL_INDENT
									- VERTICAL_INDENT);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// A four-point polyline that slants out from (width-20, 0) to the edge at
					// y=25, runs down to height-15, then slants back to (width-20, height).
					return new PointList(new int[] {
							figureBounds.width - 20,
							0,
							figureBounds.width,
							25,
							figureBounds.width,
							figureBounds.height - getEndingMargin(),
							figureBounds.width - 20,
							figureBounds.height
					});
				}
			};
		} else if (sideDescriptor == BOTTOM) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// Mirrors TOP, but sits on the bottom 20-pixel strip.
					return new Point(getEndingMargin()
							+ (constraintMode ? fBoundaryEventsOffset.x : 0),
							figureBounds.height - 20);
				}

				@Override
				protected int getEndingMargin() {
					return 20;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Same as TOP's bands, mirrored: r1 covers the bottom 20 pixels, and r2 lies
					// directly above it.
					Rectangle r1 = new Rectangle(getEndingMargin(),
							figureBounds.height - VERTICAL_INDENT, figureBounds.width
									- getEndingMargin()
									* 2, VERTICAL_INDENT);
					Rectangle r2 = new Rectangle(2 * VERTICAL_INDENT, r1.y - VERTICAL_INDENT,
							figureBounds.width - 2 * VERTICAL_INDENT * 2,
							VERTICAL_INDENT);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					return new PointList(new int[] {
							VERTICAL_INDENT,
							figureBounds.height,
							figureBounds.width - VERTICAL_INDENT,
							figureBounds.height
					});
				}
			};
		} else if (sideDescriptor == LEFT) {
			// Mirrors RIGHT against the left edge at x=0.
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {
				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// As on the other sides, the centring offset applies only in constraint mode.
					return new Point(0, VERTICAL_INDENT
							+ (constraintMode ? fBoundaryEventsOffset.y : 0));
				}

				@Override
				protected int getEndingMargin() {
					return 15;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// r1 is the full-height strip along the left edge; r2 is the 20-pixel column
					// to its right, leaving out 20 pixels at the top and bottom.
					Rectangle r1 = new Rectangle(0, 0, 20,
							figureBounds.height);
					Rectangle r2 = new Rectangle(r1.right(), VERTICAL_INDENT,
							2 * 20 - r1.width,
							figureBounds.height - VERTICAL_INDENT
									- VERTICAL_INDENT);
					return ImmutableList.of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Mirror image of RIGHT's polyline: from (20,0) out to the edge at y=25, down
					// to height-15, then back to (20,height).
					return new PointList(new int[] {
							20,
							0,
							0,
							25,
							0,
							figureBounds.height - getEndingMargin(),
							20,
							figureBounds.height
					});
				}
			};
		} else {
			return null;
		}
	}

	@Override
	protected void doPaintFigure(Graphics graphics) {
		graphics.pushState();
		try {
			Dimension dim = getSize();

			Rectangle backgroundBounds = getBackgroundBoundsCopy();
			// Nothing is drawn for the body or separator until sizing has produced background
			// bounds.
			if (backgroundBounds != null) {

				// Paint body
				graphics.fillRoundRectangle(backgroundBounds, ARC, ARC);
				// The outline rectangle is one pixel smaller than the fill, so the stroke stays
				// within the filled area.
				Rectangle r = backgroundBounds.getCopy();
				r.width--;
				r.height--;
				graphics.drawRoundRectangle(r, ARC, ARC);

				// Paint separator
				graphics.drawLine(VERTICAL_INDENT, 40, dim.width
						- VERTICAL_INDENT, 40);
			}
			// paint image
			graphics.setForegroundColor(ColorConstants.black);

			// Icons are drawn from (18,20) at 16-pixel steps, and the title follows 3 pixels after
			// the last icon.
			Point pt = new Point(VERTICAL_INDENT - 2, VERTICAL_INDENT);
			for (Image icon : icons) {
				graphics.drawImage(icon, pt);
				pt.x += 16;
			}
			pt.x += 3;
			Font oldFont = graphics.getFont();
			try {
				graphics.setFont(getTitleFont());
				graphics.drawText(name, pt);
			} finally {
				// The previous font is restored even if drawing fails, so later painting is not
				// left in the title font.
				graphics.setFont(oldFont);
			}

			// Figures with no unit type yet fall back to a generic 32-pixel component image.
			Image icon = getUnitType() != null ? getUnitType().getBigIcon()
					: ComponentsImages.UNKNOWN_COMPONENT_32.get();
			org.eclipse.swt.graphics.Rectangle iconBounds = icon.getBounds();
			// Centres the icon vertically in a 30-pixel band 2 pixels below the pane's top inset;
			// a 32-pixel icon gives (30-32)/2 = -1, so it sits at top+1.
			int y = getChildrenPaneInsets().top + 2
					+ (30 - iconBounds.height) / 2;
			int x = (dim.width - iconBounds.width) / 2;
			// When IGridableFigure.DEBUG is set, a red fill marks the icon bounds.
			if (IGridableFigure.DEBUG || "".equals("x")) {
				graphics.setBackgroundColor(ColorConstants.red);
				graphics.fillRectangle(x, y, iconBounds.width,
						iconBounds.height);
			}
			graphics.drawImage(icon, x, y);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	@Override
	@Deprecated
	public final void processStackFigure(IFigure stackFigure) {
		// Must run before doUpdateFigure, which calls update on this child.
		viewComponentPartFigure = new ViewComponentPartFigureTemp();
		stackFigure.add(viewComponentPartFigure);
	}

	@Override
	@Deprecated
	public final ViewComponentPartFigureTemp getViewComponentPartFigure() {
		return viewComponentPartFigure;
	}

	@Override
	protected void doPaintLocalFigureBorder(Graphics graphics) {
		PrecisionRectangle backgroundBounds = new PrecisionRectangle(
				getFigureForBorder().getBounds());
		// updateInts is called after each precise change so the integer fields match before
		// drawing; the one-pixel shrink keeps the stroke inside the bounds.
		backgroundBounds.preciseWidth -= 1; backgroundBounds.updateInts();
		backgroundBounds.preciseHeight -= 1; backgroundBounds.updateInts();

		// Paint body border.
		int oldAntialias = graphics.getAntialias();
		try {
			graphics.setAntialias(SWT.ON);
			graphics.drawRoundRectangle(backgroundBounds, ARC, ARC);
		} finally {
			graphics.setAntialias(oldAntialias);
		}
	}

	@Override
	protected void fillSideClips(@Nonnull List<Rectangle> clips) {
        // The clips form a frame: the area between the bounds grown by 5 on each side and the
        // body, shifted by the location and pulled in by one pixel. They are added as top, right,
        // bottom and left bands, each spanning the full outer width or height.
        final PrecisionRectangle outer = new PrecisionRectangle(getBounds());
        final PrecisionRectangle inner = new PrecisionRectangle(getBackgroundBoundsCopy().translate(getLocation()));
        inner.resize(-1, -1).shrink(1, 1);
        outer.expand(5, 5);
        final double innerBottom = inner.preciseBottom();
        final double innerRight = inner.preciseRight();
        clips.add(PrecisionRectangles.of(outer.preciseX, outer.preciseY,
                outer.preciseWidth, inner.preciseY - outer.preciseY));
        clips.add(PrecisionRectangles.of(innerRight, outer.preciseY, outer
                .preciseRight()
                - innerRight, outer.preciseHeight));
        clips.add(PrecisionRectangles.of(outer.preciseX, innerBottom, outer
                .preciseWidth, outer.preciseBottom() - innerBottom));
        clips.add(PrecisionRectangles.of(outer.preciseX, outer.preciseY,
                inner.preciseX - outer.preciseX, outer.preciseHeight));
	}

	@Override
    public Shape createDragSourceFeedbackShape() {
		double zoom = getViewer().getZoomManager().getZoom();
		// The corner arc follows the zoom and truncates; for example, zoom 1.5 gives 15 and zoom
		// 0.75 gives 7.
		int arc = (int)(ARC * zoom); 
		RoundedRectangle shape = new RoundedRectangle();
		shape.setCornerDimensions(new Dimension(arc, arc));
		return shape;
    }
	
	@Override
	protected ManhattanRaysProvider getManhattanRaysProvider() {
		return new OMLNodeManhattanRaysProvider(this);
	}

    protected ConnectionAnchor[] createManhattanConnectionAnchor() {
		@SuppressWarnings("deprecation")
        BoundaryElementsContainerManhattanChopboxAnchor.ManhattanNodeAnchors anchors = new BoundaryElementsContainerManhattanChopboxAnchor.ManhattanNodeAnchors(this, getManhattanRaysProvider()); 
		// The array always holds the source anchor followed by the target anchor.
		return new ConnectionAnchor[] {
			anchors.sourceAnchor, anchors.targetAnchor
		};
	}

}
