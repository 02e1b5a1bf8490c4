/*
 * Describes one row of a drop-down and paints it. AbstractDropDownButtonInfo keeps the fixed label
 * and group flags, and measures the label in the system font. Subclasses supply isSelected,
 * isEnabled and perform. _PaintingListener serves as both the paint listener and the mouse
 * listener of a row's Composite. Mouse events switch its hover flag and ask for a redraw, and
 * paintControl then draws the highlight, the group line, the check image and the label.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** One row of a top tool bar drop-down: a label, checked or not, that does something when clicked. */
public interface ITopToolBarDropDownButtonInfo {

	String getLabel();

	boolean isSelected();

	boolean isEnabled();

	void perform();

	/** The first/last row of its group (a line is drawn above the first). */
	boolean isFirst();

	boolean isLast();

	/** The size the label needs in the drop-down's font. */
	Dimension getRequiredTextSize();

	public abstract static class AbstractDropDownButtonInfo implements ITopToolBarDropDownButtonInfo {
		/**
		 * Returned by toString, so logs and the debugger show this id rather than the label.
		 */
		public final String debugId;
		private final boolean first;
		private final boolean last;
		private final String label;
		/** Whether the check mark shows the filter off rather than on. */
		public final boolean isInverted;

		public AbstractDropDownButtonInfo(String debugId, boolean isFirst, boolean isLast, String label, boolean isInverted) {
			this.debugId = debugId;
			this.first = isFirst;
			this.last = isLast;
			this.label = label;
			this.isInverted = isInverted;
		}

		public String getLabel() {
			return label;
		}

		public boolean isFirst() {
			return first;
		}

		public boolean isLast() {
			return last;
		}

		public Dimension getRequiredTextSize() {
			// Display.getCurrent is null off the UI thread, so the default display is used there.
			Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
			// The GC only measures text; it is disposed in finally because SWT GCs hold native
			// resources.
			GC gc = new GC(display);
			try {
				gc.setFont(display.getSystemFont());
				org.eclipse.swt.graphics.Point extent = gc.textExtent(label != null ? label : "");
				// Adds 8 pixels of horizontal padding and keeps the text height, so an extent of
				// 50x15 gives 58x15.
				return new Dimension(extent.x + 8, extent.y);
			} finally {
				gc.dispose();
			}
		}

		@Override
		public String toString() {
			return debugId;
		}
	}

	/** Paints a row (check image when selected, label, hover highlight) and follows the mouse over it. */
	public static class _PaintingListener implements PaintListener, Listener {
		private final ITopToolBarDropDownButtonInfo info;
		private final Composite control;
		private final Image checkedImage;
		/**
		 * True after a MouseMove, false after any other event this listener is registered for.
		 */
		private boolean hover;

		public _PaintingListener(ITopToolBarDropDownButtonInfo info, Composite control, Image checkedImage) {
			this.info = info;
			this.control = control;
			this.checkedImage = checkedImage;
		}

		public void handleEvent(Event event) {
			// Every event type except MouseMove counts as leaving. A redraw happens only when the
			// flag changes, and a disposed control is left alone.
			boolean newHover = event.type == SWT.MouseMove;
			if (newHover != hover && !control.isDisposed()) {
				hover = newHover;
				control.redraw();
			}
		}

		public void paintControl(PaintEvent e) {
			Rectangle area = control.getClientArea();
			Display display = control.getDisplay();
			// Disabled rows never get the highlight, even under the mouse.
			if (hover && info.isEnabled()) {
				e.gc.setBackground(display.getSystemColor(SWT.COLOR_LIST_SELECTION));
				e.gc.fillRectangle(area);
			}
			if (info.isFirst()) {
				e.gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				e.gc.drawLine(0, 0, area.width, 0);
			}
			// Left margin of 2 pixels before the check image or the label.
			int x = 2;
			if (checkedImage != null) {
				if (info.isSelected()) {
					Rectangle ib = checkedImage.getBounds();
					e.gc.drawImage(checkedImage, x, (area.height - ib.height) / 2);
				}
				// The image width plus 3 is reserved even when the row is unchecked, so labels
				// line up across rows; a 16-pixel image puts the text at x=21.
				x += checkedImage.getBounds().width + 3;
			}
			e.gc.setForeground(display.getSystemColor(info.isEnabled() ? SWT.COLOR_LIST_FOREGROUND
					: SWT.COLOR_WIDGET_DISABLED_FOREGROUND));
			String label = info.getLabel() != null ? info.getLabel() : "";
			org.eclipse.swt.graphics.Point extent = e.gc.textExtent(label);
			// Centred vertically, so a 22-pixel row with 15-pixel text draws at y=3; true keeps
			// the highlight visible behind the text.
			e.gc.drawText(label, x, (area.height - extent.y) / 2, true);
		}
	}
}
