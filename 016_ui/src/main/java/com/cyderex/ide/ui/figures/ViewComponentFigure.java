/*
 * Draws a view component as a rounded grey box in a gridded diagram editor, with a title row
 * (icons, name, optional validation-rule marker), a large centred component icon, and boundary
 * events placed along its four sides. doUpdateFigure reads the title text, font, icons and
 * component type from the model and derives minTitleHorizontalSquares.
 * computeCandidatePreferredBounds and computePreferredSizeInfo turn that width and the per-side
 * event counts into a grid-fitted size, background bounds and fBoundaryEventsOffset. The side
 * objects built by createSide read that offset and the title constants to place events, feedback
 * strips and intersection outlines, and doPaintFigure draws from the state the last update left.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentType;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.ColorConstants;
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

public final class ViewComponentFigure
		extends
		AbstractBoundaryElementsContainerFigure<IViewComponent, IBoundaryEvent>
		implements IPluginComponentFigure {

	/**
	 * Vertical space reserved for the big component icon under the title; added to the candidate
	 * preferred height and used to centre the icon vertically when painting.
	 */
	static final int ICON_HEIGHT = 30;
	private static final int ARC = 10;
	/**
	 * Static, so one Color instance is shared by every figure of this class.
	 */
	static final Color BG_COLOR = new Color(null, 224, 224, 224);
	static final int TITLE_ICON_WIDTH = 16;

	/**
	 * Content width in grid squares; computeCandidatePreferredBounds adds 8 to it, giving at least
	 * 20 squares.
	 */
	static final int CONTENT_FIGURE_HORIZONTAL_SQUARES = 12;
	static final int CONTENT_FIGURE_VERTICAL_SQUARES = 0;

	private static final int TITLE_SQUARES = 4;
	public static final int TITLE_HEIGHT = 20;
	/**
	 * Two title rows, 40 px: the top inset of the children pane and the y of the separator line
	 * under the title.
	 */
	static final int TITLE_FULL_HEIGHT = 2 * TITLE_HEIGHT;
	private static final int VERTICAL_INDENT = 20;

	public static final int INTERNAL_CONTENT_MARGIN = 5;

	/**
	 * Top 40, left/bottom/right 20, so the insets add 40 to width and 60 to height.
	 */
	static final Insets CHILDREN_PANE_INSETS = new Insets(TITLE_FULL_HEIGHT,
			VERTICAL_INDENT, VERTICAL_INDENT, VERTICAL_INDENT);

	/**
	 * The 40 px band excluded from width and height when counting 20 px event slots in
	 * computePreferredSizeInfo.
	 */
	static final int LEFT_RIGHT_FEEDBACK_WIDTH = TITLE_FULL_HEIGHT;
	static final int TITLE_X = VERTICAL_INDENT;
	static final int TITLE_Y = VERTICAL_INDENT;

	static final boolean IS_BACKGROUND_BOUNDS_EVEN_WIDTH = true;
	static final boolean IS_BACKGROUND_BOUNDS_EVEN_HEIGHT = true;
	private final List<Image> icons = Lists.newArrayList();
	/**
	 * True when the model has any child under a VRules element; reserves one extra icon width in
	 * the title and draws the validation-rule image at the right.
	 */
	private boolean fHasVRules;
	private String name;
	/**
	 * Minimum title width in 5 px units, recomputed on every update and used as a lower bound on
	 * the width in both size computations.
	 */
	private int minTitleHorizontalSquares;
	/**
	 * Written by computePreferredSizeInfo and read by the side objects only in constraint mode, to
	 * centre events along each side.
	 */
	final Point fBoundaryEventsOffset = new Point();
	private IComponentType fUnitType;
	private String titleFontXPath;
	private Font titleFont;

	@Deprecated
	private ViewComponentPartFigureTemp viewComponentPartFigure;

	/**
	 * Side descriptors with codes 0 to 3; createSide matches them by identity and
	 * doComputeHighlightLabelLocation by code.
	 */
	private static final BoundaryElementsPositions.SideDescriptor TOP = new BoundaryElementsPositions.SideDescriptor(
			0, "Top", null, true, true);
	private static final BoundaryElementsPositions.SideDescriptor RIGHT = new BoundaryElementsPositions.SideDescriptor(
			1, "Right", null, false, true);
	private static final BoundaryElementsPositions.SideDescriptor BOTTOM = new BoundaryElementsPositions.SideDescriptor(
			2, "Bottom", null, true, false);
	private static final BoundaryElementsPositions.SideDescriptor LEFT = new BoundaryElementsPositions.SideDescriptor(
			3, "Left", null, false, false);

	public ViewComponentFigure() {
		// The four sides are registered in top, right, bottom, left order, and BOTTOM is given as
		// the second argument.
		super(BG_COLOR, new BoundaryElementsPositions.SideDescriptor[] { TOP, RIGHT, BOTTOM, LEFT },
				BOTTOM);
	}

	/**
	 * Null until the first doUpdateFigure, which sets either the base or the italic font.
	 */
	@Override
	protected Font getTitleFont() {
		return titleFont;
	}

	@Override
	public IComponentType getUnitType() {
		return fUnitType;
	}

	@Override
	public int getTopCorrectionToComputeBoundaryPositions() {
		return INTERNAL_CONTENT_MARGIN;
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
		return IS_BACKGROUND_BOUNDS_EVEN_WIDTH;
	}

	@Override
	protected Boolean isBackgroundBoundsEvenHeight() {
		return IS_BACKGROUND_BOUNDS_EVEN_HEIGHT;
	}

	@Override
	public Insets getChildrenPaneInsets() {
		return CHILDREN_PANE_INSETS;
	}

	/**
	 * Works on a copy because translate mutates the point; the figure's top-left is shifted by the
	 * title offset (20, 20) and then converted to absolute coordinates.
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
		// TOP and RIGHT share the top-right placement; a code matching no side yields null.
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
		// Copies the default size so the added icon height and insets do not change the
		// superclass's dimension object.
		Dimension dim = getDefaultPreferredSize(wHint, hHint);
		dim = dim.getCopy();
		dim.height += ICON_HEIGHT;
		dim.height += CHILDREN_PANE_INSETS.getHeight();
		dim.width += CHILDREN_PANE_INSETS.getWidth();
		// For example, with minTitleHorizontalSquares 25 the width is fitted to 25 squares; with
		// 15 it stays at 12 + 8 = 20.
		int w = Math.max(getContentFigureHorizontalSquares() + 8,
				this.minTitleHorizontalSquares);
		dim = IGridableFigure.Helper.fitSize(dim, w,
				getContentFigureVerticalSquares(), getGridSpacing(),
				IS_BACKGROUND_BOUNDS_EVEN_WIDTH);
		// The returned bounds start 20 px left of and 40 px above the current location, matching
		// the left and top insets.
		return new Rectangle(getLocation().getTranslated(
				-CHILDREN_PANE_INSETS.left, -CHILDREN_PANE_INSETS.top), dim);
	}

	@Override
	protected PreferredSizeInfo computePreferredSizeInfo(
			@Nonnull Dimension dim,
			@Nonnull BoundaryElementsPositions elementsPositions) {
		// Events are counted per axis: left/right decide the height and top/bottom the width, 4
		// squares per event.
		int minVerticalEvents = elementsPositions.getMinElementsCount(LEFT,
				RIGHT);
		int minHorizontalEvents = elementsPositions.getMinElementsCount(TOP,
				BOTTOM);
		int cw = 0;
		if (minHorizontalEvents > 0) {
			cw = Math.max(cw, minHorizontalEvents * 4);
		}
		// For example, 3 top/bottom events give 12 + 8 = 20 squares; if the title needs 25, 25
		// wins, and the width becomes at least 25 grid spacings.
		cw = Math.max(cw + 8, this.minTitleHorizontalSquares);
		int ch = 0;
		if (minVerticalEvents > 0) {
			ch = Math.max(ch, minVerticalEvents * 4);
		}
		ch += 8;
		dim.width = Math.max(dim.width, cw * getGridSpacing());
		dim.height = Math.max(dim.height, ch * getGridSpacing());
		dim = IGridableFigure.Helper.fitSize(dim, 0, 0, getGridSpacing(),
				IS_BACKGROUND_BOUNDS_EVEN_WIDTH);

		// compute fBoundaryEventsOffset
		Dimension dimTemp = dim.getCopy();
		// The number of 20 px slots is forced odd and the leftover split evenly; for width 200,
		// (200 - 40) / 20 = 8 becomes 7 and offset.x = (160 - 140) / 2 = 10.
		int wCnt = (dimTemp.width - LEFT_RIGHT_FEEDBACK_WIDTH) / 20;
		if (wCnt % 2 == 0) {
			wCnt = Math.max(wCnt - 1, 0);
		}
		fBoundaryEventsOffset.x = (dimTemp.width - LEFT_RIGHT_FEEDBACK_WIDTH - wCnt
				* 20) / 2;
		// Same for height: 160 gives 120 / 20 = 6, made 5, so offset.y = 5 + (120 - 100) / 2 = 15.
		int hCnt = (dimTemp.height - LEFT_RIGHT_FEEDBACK_WIDTH) / 20;
		if (hCnt % 2 == 0) {
			hCnt = Math.max(hCnt - 1, 0);
		}
		fBoundaryEventsOffset.y = 5 // top internal margin
				+ (dimTemp.height - LEFT_RIGHT_FEEDBACK_WIDTH - hCnt
						* 20) / 2;

		// computes background bounds
		Rectangle backgroundBounds= new Rectangle(new Point(), dim);
		// Background is inset 10 px at left and right, 15 at top and 10 at bottom; a 200 x 160
		// figure gives (10, 15, 180, 135).
		backgroundBounds.x = 10;
		backgroundBounds.width -= backgroundBounds.x * 2;
		backgroundBounds.y = 15;
		backgroundBounds.height -= backgroundBounds.y
				+ 10;

		return new PreferredSizeInfo(dim, backgroundBounds);

	}

	@Override
	protected void updateBoundaryEventsContainerFigures(IFigure figure) {
		for (int i : new int[] { 0, 1 }) {
			super.updateBoundaryEventsContainerFigures(figure);
		}
	}

	@Override
	protected void doUpdateFigure(IViewComponent viewComponent,
			@Nonnull MFScrollingGraphicalViewer editPartViewer) {
		ComponentsProjectType componentsProjectType = UnitFigureHelper
				.getComponentsProjectTypeFromViewer(editPartViewer);
		IComponentType unitType = (IComponentType) UnitHelper
				.getTopPluginType(viewComponent, componentsProjectType);

		// The first update fixes the component type; any later update with a different type fails
		// checkState with an IllegalStateException.
		if (this.fUnitType == null) {
			this.fUnitType = unitType;
		} else {
			Preconditions
					.checkState(this.fUnitType.equals(unitType),
							"Invalid component type %s instead of %s",
							unitType, this.fUnitType);
		}

		// The title-font XPath is computed once and cached; a null or empty path, or one matching
		// no element, selects the base font, a match selects italic.
		if (this.titleFontXPath == null) {
			this.titleFontXPath = UnitFigureFactory.getTitleFontXPath(
					(IPluginComponent) viewComponent, componentsProjectType);
		}

		if (Strings.isNullOrEmpty(this.titleFontXPath)
				|| viewComponent.selectSingleElement(this.titleFontXPath) == null) {
			this.titleFont = FontHelper.BASE_FONT;
		} else {
			this.titleFont = FontHelper.ITALIC_FONT;
		}

		name = WebMLElementLabelProvider.INSTANCE.getText(viewComponent);
		// Icons are rebuilt on each update, so a model that stops using a custom descriptor loses
		// its icon.
		icons.clear();
		if (viewComponent.useCustomDescriptor()) {
			icons.add(WebMLImages.CUSTOM_DESCRIPTOR.get());
		}
		fHasVRules = viewComponent.selectSingleElement(".//VRules/*") != null;

		// compute minTitleHorizontalSquares
		int nameWidth = Controls.textExtent(name, Displays.getDisplay(),
				getTitleFont()).x;
		// Sum of title parts in pixels divided by 5; with no icons, no VRules and a 60 px name,
		// (40 + 0 + 0 + 60 + 20) / 5 = 24.
		minTitleHorizontalSquares = (LEFT_RIGHT_FEEDBACK_WIDTH
				+ icons.size() * TITLE_ICON_WIDTH
				+ (fHasVRules ? TITLE_ICON_WIDTH : 0) + nameWidth + TITLE_X)
				/ 5;
		// The part figure is assigned only in processStackFigure, so that call has to come before
		// the first update.
		viewComponentPartFigure.update(this);
	}

	/**
	 * Each branch returns a StraightSide bound to one descriptor; a descriptor other than the four
	 * constants gives null.
	 */
	@Override
	public BoundaryElementsPositions.Side createSide(BoundaryElementsPositions.SideDescriptor sideDescriptor) {
		if (sideDescriptor == TOP) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// Events on the top edge start 20 px in, shifted by the centring offset only
					// in constraint mode.
					return new Point(getEndingMargin()
							+ (constraintMode ? fBoundaryEventsOffset.x : 0), 0);
				}

				@Override
				protected int getEndingMargin() {
					return TITLE_X;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Two 20 px feedback strips: one along the top edge inset 20 each side, and
					// one below it inset 40; for width 200 they are (20, 0, 160, 20) and (40, 20,
					// 120, 20).
					Rectangle r1 = new Rectangle(getEndingMargin(), 0,
							figureBounds.width - getEndingMargin() * 2,
							TITLE_HEIGHT);
					Rectangle r2 = new Rectangle(LEFT_RIGHT_FEEDBACK_WIDTH,
							r1.getBottom().y, figureBounds.width
									- LEFT_RIGHT_FEEDBACK_WIDTH * 2,
							TITLE_HEIGHT);
					return ImmutableList.<Rectangle> of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// A horizontal segment along the top edge from x = 20 to width - 20.
					return new PointList(
							new int[] { TITLE_X, 0, figureBounds.width
									- TITLE_X, 0 });
				}

			};
		} else if (sideDescriptor == RIGHT) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// Events sit 20 px inside the right edge, starting 20 px down plus the
					// vertical centring offset in constraint mode.
					return new Point(figureBounds.width - TITLE_X, TITLE_Y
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
					// Outer strip is the rightmost 20 px at full height; inner strip is the next
					// 20 px, from y = 20 down to 40 px short of the bottom.
					Rectangle r1 = new Rectangle(figureBounds.width - TITLE_X,
							0, TITLE_X, figureBounds.height);
					Rectangle r2 = new Rectangle(figureBounds.width - LEFT_RIGHT_FEEDBACK_WIDTH,
							TITLE_Y, LEFT_RIGHT_FEEDBACK_WIDTH - r1.width, figureBounds.height
									- TITLE_Y - TITLE_X);
					return ImmutableList.<Rectangle> of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Outline from the top corner inset 20, out to the edge at y = 25, down to 15
					// px above the bottom, then back in 20 px at the bottom.
					return new PointList(new int[] { figureBounds.width
							- TITLE_X, 0, figureBounds.width, 25,
							figureBounds.width,
							figureBounds.height - getEndingMargin(),
							figureBounds.width - TITLE_X, figureBounds.height });
				}

			};
		} else if (sideDescriptor == BOTTOM) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// Events on the bottom run 20 px above the bottom edge, from x = 20 plus the
					// constraint-mode offset.
					return new Point(getEndingMargin()
							+ (constraintMode ? fBoundaryEventsOffset.x : 0),
							figureBounds.height - TITLE_Y);
				}

				@Override
				protected int getEndingMargin() {
					return TITLE_X;
				}

				@Override
				public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(
						@Nonnull Rectangle placesBounds,
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Mirror of the top strips: the outer 20 px strip starts at height - 20 and
					// the inner one 20 px above it, inset 40 each side.
					Rectangle r1 = new Rectangle(getEndingMargin(),
							figureBounds.height - TITLE_Y, figureBounds.width
									- getEndingMargin() * 2, TITLE_HEIGHT);
					Rectangle r2 = new Rectangle(LEFT_RIGHT_FEEDBACK_WIDTH, r1.y
							- TITLE_HEIGHT, figureBounds.width
							- LEFT_RIGHT_FEEDBACK_WIDTH * 2, TITLE_HEIGHT);
					return ImmutableList.<Rectangle> of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// A horizontal segment along the bottom edge from x = 20 to width - 20.
					return new PointList(new int[] { TITLE_X,
							figureBounds.height, figureBounds.width - TITLE_X,
							figureBounds.height });
				}

			};
		} else if (sideDescriptor == LEFT) {
			return new BoundaryElementsPositions.StraightSide(sideDescriptor) {

				@Override
				protected Point getOffset(@Nonnull Rectangle figureBounds,
						boolean constraintMode) {
					// The vertical centring offset is added only in constraint mode, as on the
					// right side.
					return new Point(0, TITLE_Y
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
					// Outer strip is the leftmost 20 px at full height; the inner strip starts at
					// x = 20, y = 20 and is 20 px wide and height - 40 tall.
					Rectangle r1 = new Rectangle(0, 0, TITLE_X,
							figureBounds.height);
					Rectangle r2 = new Rectangle(r1.right(), TITLE_Y,
							LEFT_RIGHT_FEEDBACK_WIDTH - r1.width, figureBounds.height - TITLE_Y
									- TITLE_X);
					return ImmutableList.<Rectangle> of(r1, r2).iterator();
				}

				@Override
				public PointList getIntersectionPointList(
						@Nonnull Rectangle figureBounds, boolean constraintMode) {
					// Mirror of the right-side outline: (20, 0), (0, 25), (0, height - 15), (20,
					// height).
					return new PointList(new int[] { TITLE_X, 0, 0, 25, 0,
							figureBounds.height - getEndingMargin(), TITLE_X,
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
			Rectangle backgroundBounds = getBackgroundBoundsCopy();
			// Background, outline and separator are drawn only once background bounds exist; the
			// outline is one pixel smaller so its stroke stays inside the filled area.
			if (backgroundBounds != null) {
				graphics.fillRoundRectangle(backgroundBounds, ARC, ARC);
				Rectangle r = backgroundBounds.getCopy();
				r.width--;
				r.height--;
				graphics.drawRoundRectangle(r, ARC, ARC);
				// Separator under the two title rows at y = 40, inset 20 on each side.
				graphics.drawLine(TITLE_X, TITLE_FULL_HEIGHT, dim.width
						- TITLE_X, TITLE_FULL_HEIGHT);
			}

			// draw title
			graphics.setForegroundColor(ColorConstants.black);
			// Title starts 2 px left of the title inset; each icon advances 16 px, then a 3 px gap
			// precedes the name.
			Point pt = new Point(TITLE_X - 2,
					TITLE_Y);
			for (Image icon : icons) {
				graphics.drawImage(icon, pt);
				pt.x += TITLE_ICON_WIDTH;
			}
			pt.x += 3;
			// The previous font is restored in finally so the title font does not leak into later
			// drawing.
			Font oldFont = graphics.getFont();
			try {
				graphics.setFont(getTitleFont());
				graphics.drawText(name, pt);
			} finally {
				graphics.setFont(oldFont);
			}
			if (fHasVRules) {
				// The validation-rule image is right-aligned, 20 px in from the right edge.
				pt.x = dim.width - TITLE_ICON_WIDTH - TITLE_X;
				graphics.drawImage(ValidationImage.VALIDATION_RULE.get(), pt);
			}
			// draw component image
			Image icon = getUnitType() != null ? getUnitType().getBigIcon()
					: ComponentsImages.UNKNOWN_COMPONENT_32.get();
			// Falls back to the unknown-component image when no type is set yet; the icon is
			// centred horizontally.
			org.eclipse.swt.graphics.Rectangle iconBounds = icon.getBounds();
			// Centres the icon in the 30 px band below the insets; a 32 px icon gives 40 + 2 + (30
			// - 32) / 2 = 41.
			int y = getChildrenPaneInsets().top + 2
					+ (ICON_HEIGHT - iconBounds.height) / 2;
			int x = (dim.width - iconBounds.width) / 2;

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
		// Creates the part figure used by doUpdateFigure and adds it to the given stack figure.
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
		// Shrinks the border figure's bounds by one pixel in precise coordinates and syncs the
		// integer fields, so the antialiased stroke lies inside; the antialias setting is restored
		// in finally.
		PrecisionRectangle backgroundBounds = new PrecisionRectangle(
				getFigureForBorder().getBounds());
		backgroundBounds.preciseWidth -= 1; backgroundBounds.updateInts();
		backgroundBounds.preciseHeight -= 1; backgroundBounds.updateInts();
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
		// Builds four bands between the figure bounds grown by 5 px on each side and the
		// background bounds moved to the figure's location, shrunk slightly, so the clips cover
		// only the area around the rounded box.
		PrecisionRectangle outer = new PrecisionRectangle(getBounds());
		PrecisionRectangle inner = new PrecisionRectangle(
				getBackgroundBoundsCopy().translate(getLocation()));
		inner.resize(-1, -1).shrink(1, 1);
		outer.expand(INTERNAL_CONTENT_MARGIN, INTERNAL_CONTENT_MARGIN);

		double innerBottom = inner.preciseBottom();
		double innerRight = inner.preciseRight();

		// top
		clips.add(PrecisionRectangles.of(outer.preciseX, outer.preciseY,
				outer.preciseWidth, inner.preciseY - outer.preciseY));
		// right
		clips.add(PrecisionRectangles.of(innerRight, outer.preciseY,
				outer.preciseRight() - innerRight, outer.preciseHeight));
		// bottom
		clips.add(PrecisionRectangles.of(outer.preciseX, innerBottom,
				outer.preciseWidth, outer.preciseBottom() - innerBottom));
		// left
		clips.add(PrecisionRectangles.of(outer.preciseX, outer.preciseY,
				inner.preciseX - outer.preciseX, outer.preciseHeight));

	}

	@Override
	public Shape createDragSourceFeedbackShape() {
		// Corner size follows the viewer zoom, so at zoom 1.5 the arc is 15 px.
		double zoom =getViewer().getZoomManager().getZoom();
		int arc = (int) (ARC * zoom);
		RoundedRectangle shape = new RoundedRectangle();
		shape.setCornerDimensions(new Dimension(arc, arc));
		return shape;
	}


}
