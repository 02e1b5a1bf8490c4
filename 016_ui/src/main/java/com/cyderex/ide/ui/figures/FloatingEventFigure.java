/*
 * Draws a floating event as a DIM by DIM square centred in its bounds, with a title row of six
 * icon labels and a name label. The label fields stay null until createTitleFigure runs, so
 * doUpdateFigure, updateIcons and setTitleIcon depend on it having run first. Each doUpdateFigure
 * reads the MODELING_SHOW_FLOATING_EVENT_TITLE preference into showName, which both paths share.
 * When it is true the title row shows the name and flag icons; when it is false the row is emptied
 * and paintFigureBorder draws the name under the square instead.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IFloatingEvent;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.ILocalizedElement;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.model.ISecureElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public abstract class FloatingEventFigure<T extends IFloatingEvent> extends AbstractEventFigure<T> {

	public static final int FLOATING_FIGURE_SQUARES = 6;
	/**
	 * Side in pixels of the event square, also used for SIZE and the border holder's fixed size.
	 */
	public static final int DIM = 30;

	public static final Dimension SIZE = new Dimension(DIM, DIM);

	private Label nameLabel;

	/**
	 * Fixed-size holder on the first row of the title grid, returned by getFigureForBorder.
	 */
	private IFigure figureForBorder;

	/**
	 * Slots filled left to right by updateIcons; their count sets the title grid's column count.
	 */
	private Label[] titleLeftIconLabels;

	/**
	 * Copy of the preference read in doUpdateFigure; it decides whether the name goes in the title
	 * row or under the square.
	 */
	private boolean showName;

	public FloatingEventFigure() {
		super(SIZE);
	}

	@Override
	protected Rectangle getEventBounds() {
		// Works on a copy so the figure's bounds stay unchanged. For bounds 50 wide at x 100,
		// deltaX is (50 - 30) / 2 = 10, giving a 30 by 30 square at x 110. For bounds 20 wide it
		// is -5, clamped to 0.
		Rectangle eventBounds = getBounds().getCopy();
		int deltaX = Math.max((eventBounds.width - DIM) / 2, 0);
		eventBounds.x += deltaX;
		eventBounds.height = DIM;
		eventBounds.width = DIM;
		return eventBounds;
	}

	@Override
	public final Dimension getPreferredSize(int wHint, int hHint) {
		// The size from super goes to IGridableFigure.Helper.fitSize with FLOATING_FIGURE_SQUARES
		// for both dimensions and the grid spacing.
		Dimension dim = super.getPreferredSize(wHint, hHint);
		return IGridableFigure.Helper.fitSize(dim, FLOATING_FIGURE_SQUARES,
				FLOATING_FIGURE_SQUARES, getGridSpacing(), true);
	}

	/**
	 * An Image sets the icon and a String sets the text, each leaving the other property as it
	 * was; any other value, null included, clears both. An index outside 0 to 5, or a call before
	 * createTitleFigure, is rethrown as a RuntimeException naming the value and index.
	 */
	protected final void setTitleIcon(Object iconOrText, int index) {
		try {
			if (iconOrText instanceof Image) {
				titleLeftIconLabels[index].setIcon((Image) iconOrText);
			} else if (iconOrText instanceof String) {
				titleLeftIconLabels[index].setText((String) iconOrText);
			} else {
				titleLeftIconLabels[index].setIcon(null);
				titleLeftIconLabels[index].setText(null);
			}
		} catch (Throwable exception) {
			throw new RuntimeException("Cannot set title icon " + iconOrText
					+ " at index " + index, exception);
		}
	}

	@Override
	protected final IFigure createTitleFigure() {
		titleLeftIconLabels = new Label[6];
		for (int i = 0; i < titleLeftIconLabels.length; i++) {
			titleLeftIconLabels[i] = new Label();
		}

		Figure f = new Figure() {
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = super.getPreferredSize(wHint, hHint);
				return IGridableFigure.Helper.fitSize(dim, 1, 5,
						getGridSpacing(), null);
			}
		};
		f.setBorder(new MarginBorder(0, 4, 0, 4));

		GridLayout titleFigureGridLayout = new GridLayout();
		// One column per icon label plus one for the name: 6 + 1 = 7.
		titleFigureGridLayout.numColumns = calculateComlumnsNumber();
		titleFigureGridLayout.horizontalSpacing = 0;
		titleFigureGridLayout.verticalSpacing = 0;
		titleFigureGridLayout.marginWidth = 0;
		titleFigureGridLayout.marginHeight = 0;
		f.setLayoutManager(titleFigureGridLayout);

		figureForBorder = new Figure();
		figureForBorder.setOpaque(false);
		figureForBorder.setMaximumSize(SIZE);
		figureForBorder.setMinimumSize(SIZE);
		figureForBorder.setPreferredSize(SIZE);
		figureForBorder.setLayoutManager(new BorderLayout());
		// Spanning every column keeps the border holder alone and centred on the first row, so the
		// seven labels added next fill the second row.
		f.add(figureForBorder, new GridData(GridData.CENTER, GridData.CENTER,
				false, false, titleFigureGridLayout.numColumns, 1));

		for (Label label : titleLeftIconLabels) {
			GridData labelGridData = new GridData(GridData.BEGINNING,
					GridData.FILL, false, false);
			label.setForegroundColor(getNameForegroundColor());
			f.add(label, labelGridData);
		}

		nameLabel = new Label() {
			@Override
			public void paint(Graphics graphics) {
				super.paint(graphics);
				// Outside debug mode only the label is painted; in debug mode a one-pixel outline
				// of its bounds is added.
				if (!IGridableFigure.DEBUG) {
					return;
				}
				graphics.pushState();
				try {
					Rectangle rect = getBounds().getCropped(
							new Insets(0, 0, 1, 1));
					graphics.setBackgroundColor(ColorConstants.cyan);
					graphics.setForegroundColor(ColorConstants.blue);
					graphics.drawRectangle(rect);
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			}
		};
		nameLabel.setForegroundColor(ColorConstants.black);
		nameLabel.setFont(getTitleFont());
		GridData nameGridData = new GridData(GridData.BEGINNING,
				GridData.FILL, false, false);
		nameGridData.horizontalIndent = 2;

		f.add(nameLabel, nameGridData);
		return f;
	}

	/**
	 * Reads the slot array, so it only works after createTitleFigure has created it.
	 */
	protected final int calculateComlumnsNumber() {
		return titleLeftIconLabels.length + 1;
	}

	protected Color getNameForegroundColor() {
		return ColorConstants.black;
	}

	@Override
	public void paintFigureBorder(Graphics graphics) {
		super.paintFigureBorder(graphics);
		String label = getLabel();
		Rectangle labelBounds = getLabelBounds(getEventBounds(), getFont(),
				label);
		if (labelBounds != null) {
			graphics.drawText(label, labelBounds.getLocation());
		}
	}

	/**
	 * Centres the text under the bottom middle of the square. Bounds at x 110, 30 wide, give a
	 * bottom centre at x 125; a name 40 wide then starts at x 105.
	 */
	private Rectangle getLabelBounds(Rectangle bounds, Font font, String label) {
		if (showName) {
			// hide name label when figure.showName
			return null;
		}
		Dimension labelDimension = FigureUtilities
				.getStringExtents(label, font);
		Point labelLocation = bounds.getBottom();
		labelLocation.x -= labelDimension.width / 2;
		return new Rectangle(labelLocation, labelDimension);
	}

	/**
	 * Grows the square by 6 on each side, so 30 by 30 becomes 42 by 42. When the name is drawn
	 * under the square, its bounds are joined in so the handles cover both.
	 */
	public final Rectangle getHandleBounds() {
		Rectangle bounds = getEventBounds();
		Rectangle labelBounds = getLabelBounds(bounds, getFont(), getLabel());
		bounds = bounds.getExpanded(6, 6);
		if (labelBounds == null) {
			return bounds;
		}
		return labelBounds.union(bounds);
	}

	@Override
	public IFigure getFigureForBorder() {
		return figureForBorder;
	}

	@Override
	protected final Point getDirectEditAbsoluteLocation() {
		Point loc = nameLabel.getLocation().getCopy();
		translateToAbsolute(loc);
		return loc;
	}

	private String getLabel() {
		return getModel().valueOf("@name");
	}

	@Override
	protected void doUpdateFigure(final T event,
			MFScrollingGraphicalViewer editPartViewer) {

		// Read before the name and icons are updated, since both branches below and updateIcons
		// depend on it.
		showName = WRUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("MODELING_SHOW_FLOATING_EVENT_TITLE");
		computeMustBeHidden(event, editPartViewer);

		if (showName) {
			String name = getLabel();
			if (!Strings.isNullOrEmpty(name)) {
				// A non-empty name gets three spaces on each side; a null or empty name is set
				// unchanged.
				name = "   " + name + "   ";
			}
			nameLabel.setText(name);
		} else {
			nameLabel.setText("");
		}
		nameLabel.setVisible(showName);

		updateIcons(event, editPartViewer);

		super.doUpdateFigure(event, editPartViewer);
	}

	private final void updateIcons(T floatingEvent,
			MFScrollingGraphicalViewer editPartViewer) {
		// With the name hidden every slot is cleared, so no icon from an earlier update remains.
		if (!showName) {
			for (int i = 0; i < titleLeftIconLabels.length; i++) {
				setTitleIcon(null, i);
			}
			return;
		}

		// Slots are fixed: 0 home, 1 key, 2 lock, 3 localization, 4 the text [L], 5 the text [D].
		// An unmet condition still clears and advances its slot, so a flag that turns off loses
		// its icon and the other icons keep their places.
		int i = 0;
		if ((floatingEvent instanceof IHomeViewElement)
				&& ((IHomeViewElement) floatingEvent).isHome()) {
			setTitleIcon(WebMLImages.HOME.get(), i++);
		} else {
			setTitleIcon(null, i++);
		}
		if ((floatingEvent instanceof IProtectedElement)
				&& ((IProtectedElement) floatingEvent).isProtected()) {
			setTitleIcon(WebMLImages.KEY.get(), i++);
		} else {
			setTitleIcon(null, i++);
		}
		if ((floatingEvent instanceof ISecureElement)
				&& ((ISecureElement) floatingEvent).isSecureLocally()) {
			setTitleIcon(WebMLImages.LOCK.get(), i++);
		} else {
			setTitleIcon(null, i++);
		}
		if ((floatingEvent instanceof ILocalizedElement)
				&& ((ILocalizedElement) floatingEvent).isLocalized()) {
			setTitleIcon(WebMLImages.I18N.get(), i++);
		} else {
			setTitleIcon(null, i++);
		}
		if ((floatingEvent instanceof IGenericLandmarkContributor)
				&& ((IGenericLandmarkContributor) floatingEvent)
						.contributeLandmarks()) {
			setTitleIcon("[L]", i++);
		} else {
			setTitleIcon(null, i++);
		}
		if (floatingEvent instanceof IDefaultElement
				&& ((IDefaultElement) floatingEvent).isDefault()) {
			setTitleIcon("[D]", i++);
		} else {
			setTitleIcon(null, i++);
		}
	}
}
