/*
 * Draws a fixed-size port node on the diagram as a white box with a centred element icon, a
 * coloured frame when the model has no definition, and a pin overlay when the port is pinned and
 * the preference allows it. updateWebFigure caches the icon, its size and the pin state in fields
 * that paintFigure later reads, so it must run before a paint can show the current icon. Handle
 * bounds and label painting share getLabelBounds, which asks the parent container figure where to
 * place the label and falls back to a top-right placement. Connections attach through an anchor
 * computed on the box outline.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.DefaultCommentToolTipFigure;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.ide.core.operations.ElementPinState;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

abstract class AbstractPortFigure<P extends IPort<?>>
	extends
		AbstractWebMLNodeGridableFigure<P>
	implements
		IBoundaryElementFigure<P> {

	private Image image;
	private Dimension imageSize;
	private ElementPinState elementPinState = ElementPinState.UNKNOWN;
	/**
	 * Created without a device and used for the three-pixel frame drawn around a port whose model
	 * has no definition.
	 */
	final static Color INVALID_DEFINITION_ERROR_COLOR = new Color(null, 255, 6, 127);

	final static int INVALID_DEFINITION_ERROR_LINE_WIDTH = 3;

	/**
	 * Expanding by zero gives a separate Dimension equal to the interface size, so the constructor
	 * can use it for all three size limits.
	 */
	final static Dimension SIZE = IBoundaryElementFigure.SIZE.getExpanded(0, 0);

	public AbstractPortFigure(Color bgColor) {
		this(SIZE, bgColor);
	}

	private AbstractPortFigure(Dimension size, Color bgColor) {
		super(bgColor);
		setOpaque(false);
		// Preferred, minimum and maximum size are all the same value, so layouts cannot stretch or
		// shrink the port.
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}

	protected final Object createConnectionAnchor() {
		return new _Anchor(this);
	}

	protected final Point getDirectEditAbsoluteLocation() {
		// The direct-edit point is the top-left corner moved 7 pixels right and down, then made
		// absolute; a figure at (100,50) starts from (107,57).
		Point loc = getLocation().getTranslated(7, 7);
		translateToAbsolute(loc);
		return loc;
	}

	protected LayoutManager createContentPanelLayoutManager() {
		return new XYLayout();
	}

	/**
	 * The content panel takes no grid squares in either direction.
	 */
	protected int getContentFigureHorizontalSquares() {
		return 0;
	}

	protected int getContentFigureVerticalSquares() {
		return 0;
	}

	protected final void updateWebFigure(P port, final MFScrollingGraphicalViewer editPartViewer) {
		Image newImage = WebMLElementLabelProvider.INSTANCE.getImage(port);
		// Images are compared by identity; a different image clears the cached size, which is then
		// rebuilt from the image bounds, and a null image gives a 0x0 size.
		if (newImage != this.image) {
			this.image = newImage;
			imageSize = null;
		}
		if (imageSize == null) {
			if (image == null) {
				imageSize = new Dimension();
			} else {
				org.eclipse.swt.graphics.Rectangle rect = image.getBounds();
				imageSize = new Dimension(rect.width, rect.height);
			}
		}
		// Hidden state and pin state are refreshed before the repaint so paintFigure draws with
		// current values.
		computeMustBeHidden(port, editPartViewer);
		elementPinState = ElementPinState.get(port);
		doUpdateFigure(port, editPartViewer);
		repaint();
	}

	private void doUpdateFigure(P port, EditPartViewer editPartViewer) {
	}

	protected final void paintFigure(Graphics graphics) {
		if (IGridableFigure.DEBUG) {
			graphics.pushState();
			try {
				Rectangle rect = getBounds().getCropped(new Insets(0, 0, 1, 1));

				graphics.setBackgroundColor(ColorConstants.lightGreen);
				graphics.setForegroundColor(ColorConstants.green);
				graphics.drawRectangle(rect);

			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}

		// The one-pixel frame is cropped by one pixel on the right and bottom so the line stays
		// inside the bounds.
		Rectangle rect = getBounds().getCopy();
		Color oldFGColor = graphics.getForegroundColor();
		Color oldBGColor = graphics.getBackgroundColor();
		try {
			graphics.setBackgroundColor(ColorConstants.white);
			graphics.fillRectangle(rect);
			graphics.setForegroundColor(WebMLFigureConstants.PAGE_FG_COLOR);
			graphics.drawRectangle(rect.getCropped(new Insets(0, 0, 1, 1)));
		} finally {
			graphics.setForegroundColor(oldFGColor);
			graphics.setBackgroundColor(oldBGColor);
		}
		if (imageSize != null && image != null) {
			// Centres the icon: a 30-pixel-wide box with a 16-pixel icon gives an offset of 7.
			int offsetX = (rect.width - imageSize.width) / 2;
			int offsetY = (rect.height - imageSize.height) / 2;
			graphics.drawImage(image, getLocation().getTranslated(offsetX, offsetY));
		}

		// With no definition, four 3-pixel strips are filled along the left, right, top and bottom
		// edges.
		if (getModel().getDefinition() == null) {
			graphics.setBackgroundColor(INVALID_DEFINITION_ERROR_COLOR);
			graphics.fillRectangle(rect.x, rect.y, INVALID_DEFINITION_ERROR_LINE_WIDTH, rect.height);
			graphics.fillRectangle(
				rect.x + rect.width - INVALID_DEFINITION_ERROR_LINE_WIDTH,
				rect.y,
				INVALID_DEFINITION_ERROR_LINE_WIDTH,
				rect.height);
			graphics.fillRectangle(rect.x, rect.y, rect.width, INVALID_DEFINITION_ERROR_LINE_WIDTH);
			graphics.fillRectangle(rect.x, rect.y + rect.height - INVALID_DEFINITION_ERROR_LINE_WIDTH, rect.width, INVALID_DEFINITION_ERROR_LINE_WIDTH);
		}
		if (ElementPinState.PINNED == elementPinState
			&& WRUIPlugin.getDefault().getPreferenceStore().getBoolean("MODELING_SHOW_PIN_EVENT_OVR")) {
			// The pin overlay sits on the top edge, 8 pixels in from the right side.
			int offsetX = rect.width - 8;
			graphics.drawImage(CommonImage.PINNED_OVR.get(), getLocation().getTranslated(offsetX, 0));
		}
	}

	private String getLabel() {
		return WebMLElementLabelProvider.INSTANCE.getText(getModel());
	}

	public final Rectangle getHandleBounds() {
		return doGetHandleBounds(bounds, getFont(), getLabel(), this);
	}

	static Rectangle doGetHandleBounds(Rectangle bounds, Font font, String label, IBoundaryElementFigure<?> boundaryElementFigure) {
		Rectangle labelBounds = getLabelBounds(bounds, font, label, boundaryElementFigure);
		// Handle bounds cover the label and the figure grown by 6 on every side; a 20x20 figure at
		// (10,10) grows to 32x32 at (4,4) before the union.
		return labelBounds.union(bounds.getExpanded(6, 6));
	}

	private static Rectangle getLabelBounds(Rectangle bounds, Font font,
			String label, IBoundaryElementFigure<?> boundaryElementFigure) {
		// The text is measured with an extra W appended, so the label area is one character wider
		// than the text itself.
		Dimension labelDimension = FigureUtilities.getStringExtents(label + "W", font);
		Point labelLocation = null;
		// An empty measured size skips the container lookup and goes straight to the top-right
		// fallback.
		if (!labelDimension.isEmpty()) {
			try {

				// The container figure is found through the viewer's edit part registry; any
				// failure here, such as a missing edit part or a failed cast, is logged and leaves
				// the location null.
				final MFScrollingGraphicalViewer viewer = ((AbstractWebMLNodeGridableFigure<?>) boundaryElementFigure).getViewer();
				IBoundaryElement element = boundaryElementFigure.getModel();
				IBoundaryElementsContainer elementsContainer = element.getParentBoundaryElementsContainer();
				IBoundaryElementsContainerFigure<?> containerFigure = (IBoundaryElementsContainerFigure<?>) ((GraphicalEditPart) EditParts.getEditPartRegistry(viewer)
						.get(elementsContainer)).getFigure();
				labelLocation = containerFigure.computeHighlightLabelLocation(boundaryElementFigure, bounds.getCopy(), labelDimension.getCopy());
			} catch (Throwable exception) {
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			}
		}
		// Used whenever the container gave no location or the lookup failed.
		if (labelLocation == null) {
			labelLocation = AbstractBoundaryElementsContainerFigure.getHighlightTopRightLabelLocation(bounds, labelDimension);
		}
		return new Rectangle(labelLocation, labelDimension);
	}

	static void doPaintLabel(Graphics graphics, Rectangle bounds, Font font, String label, IBoundaryElementFigure<?> boundaryElementFigure) {
		Rectangle labelBounds = getLabelBounds(bounds, font, label, boundaryElementFigure);
		graphics.drawText(label, labelBounds.getLocation());
	}

	public final void paintFigureBorder(Graphics graphics, boolean showLabel) {
		doPaintLocalFigureBorder(graphics);

		if (showLabel) {
			doPaintLabel(graphics, getBounds(), getFont(), getLabel(), this);
		}
	}

	public final void paintFigureBorder(Graphics graphics) {
		paintFigureBorder(graphics, true);
	}

	protected final void doPaintLocalFigureBorder(Graphics graphics) {
		// The line width is raised to at least 2 and anti-aliasing is switched on just for this
		// rectangle, then the old anti-alias setting is put back.
		graphics.setLineWidth((int) Math.max(graphics.getLineWidth(), 2.0f));
		int oldAntialias = graphics.getAntialias();
		try {
			PrecisionRectangle bounds = new PrecisionRectangle(getBounds().getCropped(new Insets(0, 0, 1, 1)));
			graphics.setAntialias(SWT.ON);
			graphics.drawRectangle(bounds);
		} finally {
			graphics.setAntialias(oldAntialias);
		}
	}

	public final Shape createDragSourceFeedbackShape() {
		return new RectangleFigure();
	}

	/**
	 * Anchors connections to the port's outline, in absolute coordinates.
	 */
	private static final class _Anchor extends AbstractConnectionAnchor {
		public _Anchor(IFigure owner) {
			super(owner);
		}

		public Point getLocation(Point reference) {
			// The shared static SINGLETON rectangle is reused as scratch space instead of
			// allocating a new one per call.
			Rectangle r = Rectangle.SINGLETON;
			r.setBounds(getOwner().getBounds());
			getOwner().translateToAbsolute(r);
			Point ref = r.getCenter().negate().translate(reference);
			// A reference straight above or below the centre lands on the top or bottom edge, and
			// one straight beside it on the left or right edge; a reference exactly at the centre
			// returns the top edge at the reference x.
			if (ref.x == 0) {
				return new Point(reference.x, ref.y > 0 ? r.bottom() : r.y);
			} else if (ref.y == 0) {
				return new Point(ref.x > 0 ? r.right() : r.x, reference.y);
			} else {
				float dx;
				if (ref.x > 0) {
					dx = 0.5f;
				} else if (ref.x < 0) {
					dx = -0.5f;
				} else {
					dx = 0f;
				}
				float dy;
				if (ref.y > 0) {
					dy = 0.5f;
				} else if (ref.y < 0) {
					dy = -0.5f;
				} else {
					dy = 0f;
				}
				// Diagonal references land on the ellipse inscribed in the box: for a 40x20 box
				// and a reference at offset (10,10), k is 4, so both offsets are about 8.94,
				// truncated to 8.
				float k = (float) (ref.y * r.width) / (ref.x * r.height);
				k = k * k;

				return r.getCenter().translate((int) (r.width * dx / Math.sqrt(1 + k)), (int) (r.height * dy / Math.sqrt(1 + 1 / k)));
			}
		}

		/**
		 * Two anchors are equal when they share an owner, which matches hashCode using the owner's
		 * hash.
		 */
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			} else if (o instanceof _Anchor) {
				_Anchor other = (_Anchor) o;
				if (other.getOwner() == getOwner()) {
					return true;
				}
				return false;
			}
			return false;
		}

		public int hashCode() {
			if (getOwner() != null) {
				return getOwner().hashCode();
			}
			return super.hashCode();
		}
	}

	/**
	 * Sorts the caller's list in place, then adds one icon-and-text label per parameter stacked by
	 * a ToolbarLayout; a null or empty list leaves only the layout set.
	 */
	protected static void fillParametersToolTipInfo(IFigure extraTitleFigure, List<? extends IMFElement> parameters) {
		extraTitleFigure.setLayoutManager(new ToolbarLayout());
		if (parameters != null && !parameters.isEmpty()) {
			Collections.sort(parameters, WebMLTreeChildrenComparator.INSTANCE);
			for (IMFElement parameter : parameters) {
				Label label = new Label();
				label.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
				label.setTextPlacement(PositionConstants.RIGHT);
				label.setLabelAlignment(PositionConstants.LEFT);
				label.setForegroundColor(ColorConstants.darkBlue);
				label.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(parameter));
				label.setText(WebMLElementLabelProvider.INSTANCE.getText(parameter));
				extraTitleFigure.add(label);
			}
		}
	}
}
