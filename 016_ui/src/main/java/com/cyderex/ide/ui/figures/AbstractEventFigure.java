/*
 * Draws an event node as an ellipse whose colours and ring style depend on the event's kind. It
 * also provides an anchor that attaches connections to that ellipse's outline. updateWebFigure
 * reads the model into cached flags and an image, and paintFigure later draws only from that
 * cached state. getEventBounds supplies the ellipse box to the anchor, the painter and the border
 * code alike, so a subclass that overrides it moves all three together.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.DefaultCommentToolTipFigure;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.ide.core.operations.ElementPinState;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.IThrowingEvent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

abstract class AbstractEventFigure<T extends IEvent<?>> extends
		AbstractWebMLNodeGridableFigure<T> implements IEventFigure<T> {

	/**
	 * Anchors connections on the outline of the owner's event ellipse rather than on its bounding
	 * rectangle.
	 */
	final static class _Anchor extends AbstractConnectionAnchor {

		public _Anchor(AbstractEventFigure<?> owner) {
			super(owner);
		}

		@Override
		public AbstractEventFigure<?> getOwner() {
			return (AbstractEventFigure<?>) super.getOwner();
		}

		@Override
		public Point getReferencePoint() {
			Point ref = getBox().getCenter();
			getOwner().translateToAbsolute(ref);
			return ref;
		}

		@Override
		public Point getLocation(Point reference) {
			// The reference is the other end of the connection in absolute coordinates, so the
			// returned point faces it.
			return computeLocation(reference, getBox(), getOwner());
		}

		/**
		 * Intersects the ray from the ellipse centre toward the reference with the ellipse x²/a² +
		 * y²/b² = 1, where a and b are half the box's width and height. For example, for a 40x20
		 * box at the origin and reference (40,30), the offset is (20,20) and k = 4. That gives x =
		 * round(20/√5) = 9 and y = round(10/√1.25) = 9, so the result is (29,19).
		 */
		static Point computeLocation(Point reference,
				org.eclipse.draw2d.geometry.Rectangle box,
				AbstractEventFigure<?> owner) {
			org.eclipse.draw2d.geometry.Rectangle r = box.getCopy();
			owner.translateToAbsolute(r);
			float centerX = r.x + 0.5f * r.width;
			float centerY = r.y + 0.5f * r.height;
			PrecisionPoint ref = new PrecisionPoint(reference.x - centerX,
					reference.y - centerY);
			// A purely vertical or horizontal offset is answered directly on the box edge, because
			// the slope ratio k below would divide by zero.
			if (ref.x == 0) {
				return new Point(reference.x, ref.y > 0 ? r.bottom() : r.y);
			}

			if (ref.y == 0) {
				return new Point(ref.x > 0 ? r.right() : r.x, reference.y);
			}

			float dx;
			if (ref.x > 0) {
				dx = 0.5f;
			} else if (ref.x < 0) {
				dx = -0.5f;
			} else {
				dx = 0.0f;
			}

			float dy;
			if (ref.y > 0) {
				dy = 0.5f;
			} else if (ref.y < 0) {
				dy = -0.5f;
			} else {
				dy = 0.0f;
			}

			// k is the squared slope scaled by the aspect ratio, that is (dy·w / dx·h)². It feeds
			// the closed-form x and y of the intersection.
			float k = (float) (ref.y * r.width) / (ref.x * r.height);
			k *= k;
			int x = (int) Math.round(r.width * dx / Math.sqrt(1 + k));
			int y = (int) Math.round(r.height * dy / Math.sqrt(1 + (1 / k)));

			// Translating the copy and taking its centre yields centre plus offset without
			// building a separate point.
			r.translate(x, y);

			return r.getCenter();
		}

		/**
		 * Two anchors count as equal when they share an owner, so a fresh anchor for the same
		 * figure matches one already in use; hashCode agrees by hashing the owner.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof _Anchor) {
				_Anchor other = (_Anchor) obj;
				if (other.getOwner() == getOwner()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			return getOwner().hashCode();
		}

		private org.eclipse.draw2d.geometry.Rectangle getBox() {
			return getOwner().getEventBounds();
		}
	}

	private static final Color CATCHING_BG_COLOR = new Color(null, 255, 255,
			255);

	private static final Color THROWING_BG_COLOR = new Color(null, 51, 51, 51);

	private static final Color NON_ACTION_EVENT_FG_COLOR = new Color(null, 51,
			51, 51);

	public static final Color SUCCESS_EVENT_COLOR = SuccessFlowFigure.COLOR;

	public static final Color ERROR_EVENT_COLOR = ErrorFlowFigure.COLOR;

	/**
	 * The image and its size are cached between updates; imageSize is reset whenever a different
	 * Image instance arrives.
	 */
	private Image image;
	private Dimension imageSize;
	private boolean isThrowingEvent;
	private boolean isSuccessEvent;
	private boolean isErrorEvent;
	private ElementPinState elementPinState = ElementPinState.UNKNOWN;

	public AbstractEventFigure(Dimension size) {
		super(THROWING_BG_COLOR);
		setOpaque(false);
	}

	protected final Object createConnectionAnchor() {
		return new _Anchor(this);
	}

	protected Point getDirectEditAbsoluteLocation() {
		Point loc = getLocation().getTranslated(7, 7);
		translateToAbsolute(loc);
		return loc;
	}

	@Override
	protected LayoutManager createContentPanelLayoutManager() {
		return new XYLayout();
	}

	@Override
	protected int getContentFigureHorizontalSquares() {
		return 0;
	}

	@Override
	protected int getContentFigureVerticalSquares() {
		return 0;
	}

	/**
	 * Refreshes the cached image, visibility and kind flags, then runs the subclass hook and
	 * schedules a repaint. It must run before paintFigure can reflect model changes.
	 */
	@SuppressWarnings("boxing")
	@Override
	protected final void updateWebFigure(T event,
			MFScrollingGraphicalViewer editPartViewer) {

		Image newImage = getImage(event, editPartViewer);
		if (newImage != image) {
			image = newImage;
			imageSize = null;
		}
		if (imageSize == null) {
			if (image == null) {
				imageSize = new Dimension();
			} else {
				Rectangle rect = image.getBounds();
				imageSize = new Dimension(rect.width, rect.height);
			}
		}

		computeMustBeHidden(event, editPartViewer);

		// These flags are independent. A success or error event may also be throwing, and
		// paintFigure then combines their styles.
		isThrowingEvent = event instanceof IThrowingEvent;
		isSuccessEvent = event instanceof ISuccessEvent;
		isErrorEvent = event instanceof IErrorEvent;
		elementPinState = event instanceof IBoundaryEvent //
				? ElementPinState.get((IBoundaryEvent) event)
				: ElementPinState.UNKNOWN;

		doUpdateFigure(event, editPartViewer);

		repaint();
	}

	protected abstract Image getImage(T event,
			MFScrollingGraphicalViewer editPartViewer);

	protected void doUpdateFigure(T event,
			MFScrollingGraphicalViewer editPartViewer) {
	}

	/**
	 * Success and error colours take precedence over the throwing/catching fill. A throwing event
	 * still gets an extra inner ring in the dark foreground whatever its other kind.
	 */
	@Override
	protected final void paintFigure(Graphics graphics) {
		org.eclipse.draw2d.geometry.Rectangle bounds = getEventBounds();
		Point location = bounds.getLocation();

		if (IGridableFigure.DEBUG) {
			graphics.pushState();
			try {
				org.eclipse.draw2d.geometry.Rectangle rect = getBounds()
						.getCropped(new Insets(0, 0, 1, 1));
				graphics.setBackgroundColor(ColorConstants.lightGreen);
				graphics.setForegroundColor(ColorConstants.green);
				graphics.drawRectangle(rect);
			} finally {
				// The state is restored before popping so that drawing after the debug frame sees
				// the original colours.
				graphics.restoreState();
				graphics.popState();
			}
		}

		org.eclipse.draw2d.geometry.Rectangle rect = bounds.getCopy();
		Color oldFGColor = graphics.getForegroundColor();
		Color oldBGColor = graphics.getBackgroundColor();
		int oldAntialias = graphics.getAntialias();
		try {
			graphics.setAntialias(SWT.ON);
			if (isSuccessEvent) {
				graphics.setForegroundColor(SUCCESS_EVENT_COLOR);
				graphics.setBackgroundColor(ColorConstants.white);
			} else if (isErrorEvent) {
				graphics.setForegroundColor(ERROR_EVENT_COLOR);
				graphics.setBackgroundColor(ColorConstants.white);
			} else if (isThrowingEvent) {
				graphics.setForegroundColor(NON_ACTION_EVENT_FG_COLOR);
				graphics.setBackgroundColor(THROWING_BG_COLOR);
			} else {
				graphics.setForegroundColor(NON_ACTION_EVENT_FG_COLOR);
				graphics.setBackgroundColor(CATCHING_BG_COLOR);
			}
			graphics.fillOval(rect);
			// The outline is cropped by one pixel on the right and bottom so the stroke stays
			// inside the bounds instead of being clipped.
			graphics.drawOval(rect.getCropped(new Insets(0, 0, 1, 1)));
			if (isThrowingEvent) {
				graphics.setForegroundColor(NON_ACTION_EVENT_FG_COLOR);
				int throwingInset = 1;
				graphics.drawOval(rect
						.getCropped(new Insets(throwingInset, throwingInset,
								1 + throwingInset, 1 + throwingInset)));
			}
		} finally {
			graphics.setForegroundColor(oldFGColor);
			graphics.setBackgroundColor(oldBGColor);
			graphics.setAntialias(oldAntialias);
		}

		if (imageSize != null && image != null) {
			// Centres the image in the ellipse; for example, a 30-pixel-wide box and a 16-pixel
			// image give an offset of 7.
			int offsetX = (rect.width - imageSize.width) / 2;
			int offsetY = (rect.height - imageSize.height) / 2;
			graphics.drawImage(image, location.getTranslated(offsetX, offsetY));
		}
		if (requiredErrorCircle()) {
			graphics.setForegroundColor(AbstractPortFigure.INVALID_DEFINITION_ERROR_COLOR);
			int oldBorderAntialias = graphics.getAntialias();
			try {
				graphics.setAntialias(SWT.ON);
				graphics.setLineWidth(3);
				final int borderMargin = 1;
				graphics.drawOval(rect.getCropped(new Insets(borderMargin,
						borderMargin, borderMargin + 1, borderMargin + 1)));
			} finally {
				graphics.setAntialias(oldBorderAntialias);
			}
		}
		// The pin overlay appears only for pinned boundary events and only when the preference is
		// enabled; it is placed 8 pixels in from the right edge at the top.
		if (ElementPinState.PINNED == elementPinState
				&& WRUIPlugin.getDefault().getPreferenceStore()
						.getBoolean("MODELING_SHOW_PIN_EVENT_OVR")) {
			int offsetX = rect.width - 8;
			graphics.drawImage(CommonImage.PINNED_OVR.get(),
					location.getTranslated(offsetX, 0));
		}
	}

	/**
	 * Subclasses return true to get a thick red ring drawn inset just inside the ellipse.
	 */
	protected boolean requiredErrorCircle() {
		return false;
	}

	protected org.eclipse.draw2d.geometry.Rectangle getEventBounds() {
		return getBounds();
	}

	protected final void doPaintLocalFigureBorder(Graphics graphics) {
		// Uses a line width of at least 2 so the selection or feedback outline stays visible on
		// the small oval.
		graphics.setLineWidth((int) Math.max(graphics.getLineWidth(), 2f));
		int oldAntialias = graphics.getAntialias();
		try {
			PrecisionRectangle bounds = new PrecisionRectangle(getEventBounds()
					.getCropped(new Insets(0, 0, 1, 1)));
			graphics.setAntialias(SWT.ON);
			graphics.drawOval(bounds);
		} finally {
			graphics.setAntialias(oldAntialias);
		}
	}

	@Override
	public void paintFigureBorder(Graphics graphics) {
		doPaintLocalFigureBorder(graphics);
	}

	@Override
	public final Shape createDragSourceFeedbackShape() {
		return new Ellipse();
	}

	/**
	 * Fills the figure with one label per parameter, stacked by the toolbar layout. The layout is
	 * set even when the list is null or empty, leaving an empty panel.
	 */
	protected static void fillParametersToolTipInfo(IFigure extraTitleFigure,
			List<? extends IMFElement> parameters) {
		extraTitleFigure.setLayoutManager(new ToolbarLayout());
		if (parameters == null || parameters.isEmpty()) {
			return;
		}
		// Sorts the caller's list in place, so the list passed in must be mutable and its order
		// changes.
		Collections.sort(parameters, WebMLTreeChildrenComparator.INSTANCE);

		for (IMFElement parameter : parameters) {
			Label label = new Label();
			label.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
			label.setTextPlacement(PositionConstants.EAST);
			label.setLabelAlignment(PositionConstants.LEFT);
			label.setForegroundColor(ColorConstants.darkBlue);
			label.setIcon(WebMLElementLabelProvider.INSTANCE
					.getImage(parameter));
			label.setText(WebMLElementLabelProvider.INSTANCE.getText(parameter));
			extraTitleFigure.add(label);
		}
	}
}
