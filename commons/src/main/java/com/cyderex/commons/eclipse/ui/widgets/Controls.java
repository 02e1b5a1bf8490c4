package com.cyderex.commons.eclipse.ui.widgets;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

import com.cyderex.commons.base.ImmutablePair;

public class Controls {

	protected Controls() {
	}

	/** Two panels in a sash form, plus the sash form itself. */
	public static class SplittedPanels {
		public final SashForm sash;
		public final Composite first;
		public final Composite second;

		public SplittedPanels(SashForm sash, Composite first, Composite second) {
			this.sash = sash;
			this.first = first;
			this.second = second;
		}
	}

	/**
	 * Splits the parent into two panels (side by side, or one above the other when vertical),
	 * the first taking firstPercent of the room. The sash form gets sashStyle, each panel
	 * panelStyle. When the parent has a grid layout, or none, the sash form fills it.
	 */
	public static SplittedPanels createSplittedPanels(Composite parent, boolean vertical, int firstPercent,
			int sashStyle, int panelStyle) {
		SashForm sash = new SashForm(parent, (vertical ? SWT.VERTICAL : SWT.HORIZONTAL) | sashStyle);
		sash.setFont(parent.getFont());
		if (parent.getLayout() instanceof org.eclipse.swt.layout.GridLayout) {
			GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);
		} else if (parent.getLayout() == null) {
			parent.setLayout(new org.eclipse.swt.layout.FillLayout());
		}
		Composite first = new Composite(sash, panelStyle);
		first.setFont(parent.getFont());
		Composite second = new Composite(sash, panelStyle);
		second.setFont(parent.getFont());
		int percent = Math.max(0, Math.min(100, firstPercent));
		sash.setWeights(new int[] { percent, 100 - percent });
		return new SplittedPanels(sash, first, second);
	}

	public static ImmutablePair<Composite, Composite> createSplit(Composite parent, boolean vertical, int firstPercent,
			int sashStyle, int panelStyle) {
		SplittedPanels panels = createSplittedPanels(parent, vertical, firstPercent, sashStyle, panelStyle);
		return ImmutablePair.of(panels.first, panels.second);
	}

	/** The size of the text drawn in the control's font. */
	public static Point textExtent(String text, Control control) {
		return textExtent(text, control, control.getFont());
	}

	/** The size of the text drawn in the font on the drawable (a display, an image or a control). */
	public static Point textExtent(String text, Drawable drawable, Font font) {
		GC gc = new GC(drawable);
		try {
			if (font != null) {
				gc.setFont(font);
			}
			return gc.textExtent(text != null ? text : "");
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Keeps the scrolled composite's minimum size equal to what its content needs; scroll bars
	 * appear only in the directions asked for (the content is fitted to the width otherwise).
	 */
	public static void initializeScrolledComposite(final ScrolledComposite sc, final boolean horizontal,
			final boolean vertical) {
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				updateMinSize(sc, horizontal, vertical);
			}
		});
		updateMinSize(sc, horizontal, vertical);
	}

	/** Initializes every scrolled composite at or under the control, scrolling vertically. */
	public static void initializeScrolledComposites(Control control) {
		if (control instanceof ScrolledComposite) {
			initializeScrolledComposite((ScrolledComposite) control, false, true);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				initializeScrolledComposites(child);
			}
		}
	}

	/** Lays the scrolled composite's content out again and recomputes the room it needs. */
	public static void relayout(ScrolledComposite sc) {
		Control content = sc.getContent();
		if (content instanceof Composite) {
			((Composite) content).layout(true, true);
		}
		boolean horizontal = sc.getHorizontalBar() != null && sc.getMinWidth() > sc.getClientArea().width;
		updateMinSize(sc, horizontal, true);
	}

	private static void updateMinSize(ScrolledComposite sc, boolean horizontal, boolean vertical) {
		Control content = sc.getContent();
		if (content == null || content.isDisposed()) {
			return;
		}
		Rectangle area = sc.getClientArea();
		Point size = content.computeSize(horizontal ? SWT.DEFAULT : Math.max(area.width, 1), SWT.DEFAULT);
		sc.setMinSize(horizontal ? size.x : 0, vertical ? size.y : 0);
	}

	/**
	 * Mouse wheel turns over any control inside the scrolled composite scroll the composite
	 * itself (vertically, or horizontally when vertical is false).
	 */
	public static void addRedirectWheelListener(final ScrolledComposite sc, final boolean vertical) {
		final Listener filter = new Listener() {
			public void handleEvent(Event event) {
				if (sc.isDisposed() || !(event.widget instanceof Control) || !isInside((Control) event.widget, sc)) {
					return;
				}
				ScrollBar bar = vertical ? sc.getVerticalBar() : sc.getHorizontalBar();
				if (bar == null) {
					return;
				}
				Point origin = sc.getOrigin();
				int delta = -event.count * bar.getIncrement();
				if (vertical) {
					sc.setOrigin(origin.x, Math.max(0, origin.y + delta));
				} else {
					sc.setOrigin(Math.max(0, origin.x + delta), origin.y);
				}
				event.doit = false;
			}
		};
		sc.getDisplay().addFilter(SWT.MouseWheel, filter);
		sc.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				sc.getDisplay().removeFilter(SWT.MouseWheel, filter);
			}
		});
	}

	private static boolean isInside(Control control, Control ancestor) {
		for (Control c = control; c != null; c = c.getParent()) {
			if (c == ancestor) {
				return true;
			}
		}
		return false;
	}
}
