/*
 * Builds a grid-aligned diagram node: a title row (optional left icons, a name label, a show/hide
 * toggle area, optional right icons) above a content pane whose margin border is measured in
 * 5-pixel squares. Subclasses tune the layout through hooks for border squares, title indent, icon
 * counts, title centering and the toggle. createTitleFigure creates the icon label arrays and
 * nameLabel, so the icon setters, calculateComlumnsNumber and name methods need it to have run
 * first. updateWebFigure pushes model state into the figure and repaints. Corner signs registered
 * through setSign are drawn as boxed characters over the normal figure paint.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.ide.model.ITransparencyElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Map;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

abstract class AbstractWebMLNodeGridableFigure2<T extends IWebMLElement> extends AbstractWebMLNodeGridableFigure<T> {
	/**
	 * Number of the squares for the border of the content pane.
	 */
	private static final int BORDER_SQUARES = 3;

	/**
	 * Number of the squares for the horizontal size of the content pane.
	 */
	private static final int CONTENT_FIGURE_HORIZONTAL_SQUARES = 8;

	/**
	 * Number of the squares for the vertical size of the content pane.
	 */
	private static final int CONTENT_FIGURE_VERTICAL_SQUARES = 8;

	/**
	 * The size in pixel of the border of the content pane
	 */
	private static final int BORDER_SIZE = 5 * BORDER_SQUARES; // 15 px

	/**
	 * Number of the squares for top border of the content pane.
	 */
	private static final int TOP_BORDER_SQUARES = 2;

	/**
	 * Holds exactly the four corner keys set in the constructor. A null value means no sign is
	 * drawn at that corner.
	 */
	private final Map<Integer, Character> signsChars = Maps.newHashMap();
	/**
	 * With BORDER_SIZE 15, each sign box is 11 px wide and 12 px high.
	 */
	private static final int SIGN_WIDTH = BORDER_SIZE - 4;
	private static final int SIGN_HEIGHT = BORDER_SIZE - 3;
	private static final int SIGN_HORIZONTAL_INDENT = 2;
	private static final int SIGN_VERTICAL_INDENT = 1;
	private static final int SIGN_CHAR_HORIZONTAL_INDENT = 2;
	private static final int SIGN_CHAR_VERTICAL_INDENT = -1;

	private Label nameLabel;

	private ShowHideToggleButton showHideToggleButton;

	/**
	 * @see #setTitleLeftIcon(Image, int)
	 */
	private Label[] titleLeftIconLabels;

	/**
	 * @see #setTitleRightIcon(Image, int)
	 */
	private Label[] titleRightIconLabels;

	public AbstractWebMLNodeGridableFigure2(Color bgColor) {
		super(bgColor);
		// Passing 0 means no top margin unless a subclass overrides the hook; an override
		// returning 2 gives a 10-pixel margin. The override runs during construction, before
		// subclass fields are initialized.
		int topVerticalIndentSquares = getTitleVerticalIndentSquares(0);
		if (topVerticalIndentSquares > 0) {
			// Calls super.setBorder because this class's own setBorder is final and never installs
			// a border.
			super.setBorder(new MarginBorder(topVerticalIndentSquares * 5, 0, 0, 0));
		} else {
			super.setBorder(null);
		}
		this.signsChars.put(PositionConstants.NORTH_WEST, null);
		this.signsChars.put(PositionConstants.NORTH_EAST, null);
		this.signsChars.put(PositionConstants.SOUTH_WEST, null);
		this.signsChars.put(PositionConstants.SOUTH_EAST, null);
	}

	@Override
	public final void setBorder(Border border) {
		if (border == null && getBorder() == null) {
			// clearing an already empty border is silently ignored
			return;
		}

		final String warningMsg = "Deprecated call in " + getClass();
		Logs.logError(warningMsg, WRUIPlugin.getDefault().getBundle());
	}

	@Override
	protected IFigure addContentPaneFigure(IFigure contentPaneFigure) {
		IFigure figure = super.addContentPaneFigure(contentPaneFigure);
		// Every content pane gets the square-based margin border, replacing any border set by the
		// superclass.
		figure.setBorder(createContentPaneBorder());
		return figure;
	}

	protected final void setSign(int position, Character ch) {
		// Only the four corner keys are accepted; other positions fail here. Passing null removes
		// the sign at that corner.
		Preconditions.checkArgument(this.signsChars.keySet().contains(position), "Invalid position %s", position);
		this.signsChars.put(position, ch);
	}

	public final MarginBorder createContentPaneBorder() {
		// With the default hooks, this gives margins of 10 px top (2 squares) and 15 px left,
		// bottom and right (3 squares each).
		return new MarginBorder(getTopBorderSquares(TOP_BORDER_SQUARES) * 5,
				getLeftBorderSquares(BORDER_SQUARES) * 5,
				getBottomBorderSquares(BORDER_SQUARES) * 5,
				getRightBorderSquares(BORDER_SQUARES) * 5);
	}

	protected int getTopBorderSquares(final int defaultBottomBorderSquares) {
		// Ignores its argument and always returns the 2-square default unless overridden.
		return TOP_BORDER_SQUARES;
	}

	protected int getLeftBorderSquares(final int defaultBottomBorderSquares) {
		return defaultBottomBorderSquares;
	}

	protected int getRightBorderSquares(final int defaultBottomBorderSquares) {
		// Mirrors the left value by default, so overriding only the left hook changes both sides.
		return getLeftBorderSquares(defaultBottomBorderSquares);
	}

	protected int getBottomBorderSquares(final int defaultBottomBorderSquares) {
		return defaultBottomBorderSquares;
	}

	protected int getTitleVerticalIndentSquares(final int defaultTitleVerticalIndentSquares) {
		return defaultTitleVerticalIndentSquares;
	}

	@Override
	public final Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		// With the defaults, the width is 8 + 3 + 3 = 14 squares and the height is 5 + 2 + 8 + 3 =
		// 18 squares. The extra 5 matches the five vertical squares used in
		// getTitleFigurePreferredSize.
		return IGridableFigure.Helper.fitSize(dim,
				getContentFigureHorizontalSquares() + getLeftBorderSquares(BORDER_SQUARES)
						+ getRightBorderSquares(BORDER_SQUARES),
				5 + getTopBorderSquares(TOP_BORDER_SQUARES)
						+ getContentFigureVerticalSquares()
						+ getBottomBorderSquares(BORDER_SQUARES), getGridSpacing(), true);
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
	protected void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);
		// Signs are drawn after the superclass paint so they appear on top of it.
		drawSigns(graphics);
	}

	private void drawSigns(Graphics graphics) {
		graphics.pushState();
		try {
			graphics.setLineStyle(SWT.LINE_SOLID);
			graphics.setLineWidth(1);
			graphics.setForegroundColor(ColorConstants.black);
			// Only the width and height of this copy are used, so sign rectangles are offsets
			// within the figure.
			Rectangle figureBounds = getBounds().getCopy();
			for (Map.Entry<Integer, Character> entry : this.signsChars.entrySet()) {
				Character ch = entry.getValue();
				if (ch == null) {
					continue;
				}
				int position = entry.getKey();
				Rectangle rect = computeRelativeSignLocation(position, figureBounds);
				graphics.drawRectangle(rect);

				Point loc = rect.getLocation().getTranslated(SIGN_CHAR_HORIZONTAL_INDENT, SIGN_CHAR_VERTICAL_INDENT);
				graphics.drawString(Character.toString(ch), loc);
			}
		} finally {
			// Restores the state pushed above and discards it, so line and colour changes do not
			// leak to later painting.
			graphics.restoreState();
			graphics.popState();
		}
	}

	/**
	 * Example: on a 100×80 figure, NORTH_EAST gives x = 100 - 1 - 15 + 2 = 86 and y = 25 + 1 = 26.
	 * SOUTH_WEST gives x = 2 and y = 80 - 1 - 15 + 1 = 65. Both boxes are 11×12.
	 */
	private static Rectangle computeRelativeSignLocation(int position, Rectangle figureBounds) {
		Rectangle rect = new Rectangle();
		if ((position & PositionConstants.NORTH) != 0) {
			rect.y = 25;
		} else if ((position & PositionConstants.SOUTH) != 0) {
			rect.y = figureBounds.height - 1 - BORDER_SIZE;
		} else {
			// A position needs one north/south bit and one west/east bit. The corner keys always
			// have both, so drawSigns cannot reach these throws.
			throw new RuntimeException("Invalid position " + position);
		}
		if ((position & PositionConstants.WEST) != 0) {
			rect.x = 0;
		} else if ((position & PositionConstants.EAST) != 0) {
			rect.x = figureBounds.width - 1 - BORDER_SIZE;
		} else {
			throw new RuntimeException("Invalid position " + position);
		}
		rect.x += SIGN_HORIZONTAL_INDENT;
		rect.y += SIGN_VERTICAL_INDENT;
		rect.width = SIGN_WIDTH;
		rect.height = SIGN_HEIGHT;
		return rect;
	}

	/**
	 * @see #getTitleLeftIconsCount()
	 * @see #getTitleRightIconsCount()
	 */
	protected final void setTitleLeftIcon(Image icon, int index) {
		// An out-of-range index, or a call before createTitleFigure, is rethrown as a
		// RuntimeException naming the icon and index.
		try {
			this.titleLeftIconLabels[index].setIcon(icon);
		} catch (Throwable exception) {
			throw new RuntimeException("Cannot set title icon " + icon + " at index " + index, exception);
		}
	}

	/**
	 * @see #getTitleLeftIconsCount()
	 * @see #getTitleRightIconsCount()
	 */
	protected final void setTitleLeftIconText(String text, int index) {
		try {
			this.titleLeftIconLabels[index].setText(text);
		} catch (Throwable exception) {
			throw new RuntimeException("Cannot set title icon " + text + " at index " + index, exception);
		}
	}

	/**
	 * @see #getTitleLeftIconsCount()
	 * @see #getTitleRightIconsCount()
	 */
	protected final void setTitleRightIcon(Image icon, int index) {
		try {
			this.titleRightIconLabels[index].setIcon(icon);
		} catch (Throwable exception) {
			throw new RuntimeException("Cannot set title icon " + icon + " at index " + index, exception);
		}
	}

	protected int getTitleLeftIconsCount() {
		return 0;
	}

	protected int getTitleRightIconsCount() {
		return 0;
	}

	@Override
	protected final IFigure createTitleFigure() {
		// Negative counts from the hooks are clamped to zero, which gives empty arrays.
		this.titleLeftIconLabels = new Label[Math.max(getTitleLeftIconsCount(), 0)];
		for (int i = 0; i < this.titleLeftIconLabels.length; i++) {
			this.titleLeftIconLabels[i] = new Label();
		}
		this.titleRightIconLabels = new Label[Math.max(getTitleRightIconsCount(), 0)];
		for (int i = 0; i < this.titleRightIconLabels.length; i++) {
			this.titleRightIconLabels[i] = new Label();
		}
		IFigure titleFigure = new Figure() {
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = super.getPreferredSize(wHint, hHint);
				return getTitleFigurePreferredSize(dim);
			}

			@Override
			public void paint(Graphics graphics) {
				super.paint(graphics);
				// The bottom line and fill use a 4-pixel indent, matching the 4-pixel margin
				// border set on the title figure.
				drawTitleButtomLine(graphics, getBounds(), 4);
				fillTitleFigure(graphics, getBounds(), 4);
				if (WebMLFigureConstants.IFML_SHOW_BORDER) {
					graphics.pushState();
					try {
						// Cropped by one pixel on the right and bottom so the outline stroke stays
						// inside the bounds.
						final Rectangle borderRect = getBounds()
							.getCropped(new Insets(0, 0, 1, 1));
						graphics.setBackgroundColor(ColorConstants.cyan);
						graphics.setForegroundColor(ColorConstants.blue);
						graphics.drawRectangle(borderRect);
					} finally {
						graphics.restoreState();
						graphics.popState();
					}

				}
			}
		};
		titleFigure.setBorder(new MarginBorder(4, 4, 0, 4));
		final boolean isCenter = isCenteredTitle();

		// The column count must match the children added below, in this order: optional spacer,
		// left icons, name, button area, right icons.
		GridLayout gridLayout = getTitleFigureGridLayout();
		titleFigure.setLayoutManager(gridLayout);
		if (isCenter) {
			// Both this spacer and the button area grab extra width, so the name ends up between
			// two growing cells.
			IFigure leftFigure = new Figure();
			leftFigure.setLayoutManager(new BorderLayout());
			titleFigure.add(leftFigure, new GridData(GridData.FILL, GridData.FILL, true, false));
		}
		for (Label label : this.titleLeftIconLabels) {
			GridData labelGridData = new GridData(GridData.BEGINNING, GridData.FILL, false, false);
			label.setForegroundColor(getNameForegroundColor());
			titleFigure.add(label, labelGridData);
		}
		this.nameLabel = new Label() {

			@Override
			public Rectangle getBounds() {
				// Every bounds query, including those made during layout and painting, passes
				// through the subclass hook.
				return recomputeNameLabelBounds(super.getBounds());
			}

			@Override
			public void paint(Graphics graphics) {
				super.paint(graphics);

				if (!IGridableFigure.DEBUG) {
					return;
				}
				graphics.pushState();
				try {
					final Rectangle rect = getBounds().getCropped(new Insets(0, 0, 1, 1));
					graphics.setBackgroundColor(ColorConstants.cyan);
					graphics.setForegroundColor(ColorConstants.blue);
					graphics.drawRectangle(rect);
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			}

		};
		this.nameLabel.setForegroundColor(getNameForegroundColor());
		this.nameLabel.setFont(getTitleFont());
		GridData nameGridData = new GridData(GridData.BEGINNING, GridData.FILL, false, false);
		nameGridData.horizontalIndent = 2;
		titleFigure.add(this.nameLabel, nameGridData);
		IFigure buttonFigure = new Figure() {
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = super.getPreferredSize(wHint, hHint);
				if (useShowHideToggleButton()) {
					// Fixes the width at 30 px when the toggle is used; otherwise the natural
					// preferred width is kept.
					dim.width = 30;
				}
				return dim;
			}
		};
		buttonFigure.setLayoutManager(new BorderLayout());
		// When the toggle is disabled, the empty button figure is still added below, so the column
		// count stays correct.
		if (useShowHideToggleButton()) {
			this.showHideToggleButton = new ShowHideToggleButton();
			buttonFigure.add(new Label(" "), BorderLayout.CENTER);
			buttonFigure.add(this.showHideToggleButton, BorderLayout.RIGHT);
		}
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
		titleFigure.add(buttonFigure, gridData);
		for (Label label : this.titleRightIconLabels) {
			GridData labelGridData = new GridData(GridData.BEGINNING, GridData.FILL, false, false);
			titleFigure.add(label, labelGridData);
		}
		return titleFigure;
	}

	protected Rectangle recomputeNameLabelBounds(Rectangle bounds) {
		return bounds;
	}

	protected void fillTitleFigure(Graphics graphics, Rectangle rect, int indent) {
		// do nothing
	}

	protected Dimension getTitleFigurePreferredSize(Dimension dim) {
		// The title is one square wide and five squares tall.
		return IGridableFigure.Helper.fitSize(dim, 1, 5, getGridSpacing(), null);
	}

	protected GridLayout getTitleFigureGridLayout() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = calculateComlumnsNumber();
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		return gridLayout;
	}

	/**
	 * Calculate the number of the columns of the title figure
	 * @see #getTitleFigureGridLayout()
	 */
	protected final int calculateComlumnsNumber() {
		// Example: not centered, two left icons and one right icon give 0 + 2 + 1 + 1 + 1 = 5
		// columns. The two fixed ones are the name and the button area.
		return (isCenteredTitle() ? 1 : 0) + this.titleLeftIconLabels.length + 1 + 1
				+ this.titleRightIconLabels.length;
	}

	protected Color getNameForegroundColor() {
		return ColorConstants.black;
	}

	protected void drawTitleButtomLine(Graphics graphics, Rectangle rect, int indent) {
		// Example: with y = 0, height = 30 and indent 4, the line is drawn at y = 27, from x + 4
		// to the right edge minus 4.
		int y = (rect.y + rect.height) - indent + 1;
		graphics.drawLine(rect.x + indent, y, rect.x + rect.width - indent, y);
	}

	protected boolean isCenteredTitle() {
		return false;
	}

	protected boolean useShowHideToggleButton() {
		return true;
	}

	@Override
	protected LayoutManager createContentPanelLayoutManager() {
		return new XYLayout();
	}

	protected final Point getDirectEditAbsoluteLocation() {
		// Copies the location so translateToAbsolute does not move the label itself.
		Point loc = this.nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

	private final void setNameText(String text) {
		this.nameLabel.setText(text);
	}

	protected final void setNameFont(Font font) {
		this.nameLabel.setFont(font);
	}

	private final void setShowHideToggleButtonElement(IMFElement model) {
		// The button exists only when useShowHideToggleButton returned true during title creation.
		// A missing button is reported only for transparency-capable models.
		if (this.showHideToggleButton != null) {
			this.showHideToggleButton.setElement((ITransparencyElement) model);
		} else if (model instanceof ITransparencyElement) {
			Logs.logError("Missing button able to show/hide this figure " + this);
		}
	}

	@Override
	protected final void updateWebFigure(T model, MFScrollingGraphicalViewer editPartViewer) {
		// The toggle element, hidden state and name are set before the subclass hook runs, so
		// doUpdateFigure sees them already updated.
		setShowHideToggleButtonElement(model);
		computeMustBeHidden(model, editPartViewer);
		setNameText(computeNameText(model));

		doUpdateFigure(model, editPartViewer);
		
		repaint();
	}

	protected String computeNameText(IMFElement model) {
		// Three spaces are appended to the label provider's text.
		return WebMLElementLabelProvider.INSTANCE.getText(model) + "   ";
	}

	/**
	 * Do nothing by default
	 */
	protected void doUpdateFigure(final T model, final GraphicalViewer editPartViewer) {
		// do nothing
	}

	@Override
	public final void paintFigureBorder(Graphics graphics) {
		// Uses a line width of at least 2 px, keeping any wider width already set.
		graphics.setLineWidth((int) Math.max(graphics.getLineWidth(), 2f));
		// Shrinking by one pixel keeps the thicker stroke inside the figure's bounds.
		final PrecisionRectangle bounds = new PrecisionRectangle(getFigureForBorder().getBounds().getCopy()
			.getCopy().shrink(1, 1));
		graphics.drawRectangle(bounds);
	}

}
