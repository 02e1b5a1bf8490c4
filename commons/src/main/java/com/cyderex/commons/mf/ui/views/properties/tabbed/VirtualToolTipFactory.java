package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Tooltips for items of virtual tables and trees: on mouse hover the provider finds the item
 * under the pointer and its text. Texts starting with '<' are shown as HTML in a browser; a
 * focusable tooltip lets the user click its links, handed to a {@link HyperlinkLocationListener}.
 */
public class VirtualToolTipFactory {

	public interface ToolTipProvider {

		/** The item under the display point pt of ctrl, or null. */
		Object getSubject(Control ctrl, Point pt);

		/** The tooltip text of the subject (HTML when it starts with '<'), or null for none. */
		String getToolTip(Object subject, Point pt);

		/** Where the tooltip shell opens, in display coordinates. */
		Point getShellLocation(Point pt, Object subject);
	}

	public interface HyperlinkLocationListener {

		/** Returns true when the location was handled, so the browser does not follow it. */
		boolean process(String location);
	}

	private final ToolTipProvider provider;

	private HyperlinkLocationListener hyperlinkListener;

	private int width = -1;

	private int height = -1;

	private boolean stopOnMove;

	public VirtualToolTipFactory(ToolTipProvider provider) {
		this.provider = provider;
	}

	public VirtualToolTipFactory focusable(HyperlinkLocationListener listener, int width, int height) {
		this.hyperlinkListener = listener;
		this.width = width;
		this.height = height;
		return this;
	}

	public VirtualToolTipFactory stopOnMove(boolean stop) {
		this.stopOnMove = stop;
		return this;
	}

	public void apply(final Control control) {
		final Shell[] tip = new Shell[1];
		final Object[] tipSubject = new Object[1];
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.MouseHover: {
					Point pt = control.toDisplay(event.x, event.y);
					Object subject = provider.getSubject(control, pt);
					if (subject == null) {
						return;
					}
					if (tip[0] != null && !tip[0].isDisposed()) {
						if (tipSubject[0] == subject) {
							return;
						}
						tip[0].dispose();
					}
					String text = provider.getToolTip(subject, pt);
					if (text == null || text.isEmpty()) {
						return;
					}
					tipSubject[0] = subject;
					tip[0] = open(control, text, provider.getShellLocation(pt, subject));
					break;
				}
				case SWT.MouseMove:
					if (!stopOnMove || tip[0] == null || tip[0].isDisposed()) {
						return;
					}
					if (hyperlinkListener == null) {
						tip[0].dispose();
						tip[0] = null;
					}
					break;
				case SWT.MouseExit:
				case SWT.Dispose:
				case SWT.KeyDown:
					if (tip[0] != null && !tip[0].isDisposed() && (hyperlinkListener == null || event.type != SWT.MouseExit)) {
						tip[0].dispose();
						tip[0] = null;
					}
					break;
				default:
					break;
				}
			}
		};
		control.addListener(SWT.MouseHover, listener);
		control.addListener(SWT.MouseMove, listener);
		control.addListener(SWT.MouseExit, listener);
		control.addListener(SWT.KeyDown, listener);
		control.addListener(SWT.Dispose, listener);
	}

	private Shell open(Control control, String text, Point location) {
		final Shell shell = new Shell(control.getShell(), SWT.ON_TOP | SWT.TOOL | (hyperlinkListener != null ? SWT.RESIZE : SWT.NONE));
		shell.setLayout(new FillLayout());
		Control content;
		if (text.startsWith("<")) {
			Browser browser;
			try {
				browser = new Browser(shell, SWT.NONE);
			} catch (Throwable noBrowser) {
				browser = null;
			}
			if (browser != null) {
				browser.setText(text);
				if (hyperlinkListener != null) {
					browser.addLocationListener(new LocationAdapter() {
						@Override
						public void changing(LocationEvent event) {
							if (hyperlinkListener.process(event.location)) {
								event.doit = false;
								shell.dispose();
							}
						}
					});
				}
				content = browser;
			} else {
				Label label = new Label(shell, SWT.WRAP);
				label.setText(text.replaceAll("<[^>]*>", ""));
				content = label;
			}
		} else {
			Label label = new Label(shell, SWT.WRAP);
			label.setText(text);
			content = label;
		}
		content.setBackground(control.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		content.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		Point size = width > 0 ? new Point(width, height) : shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		if (!text.startsWith("<") || width > 0) {
			shell.setSize(size);
		} else {
			shell.setSize(400, 200);
		}
		if (location != null) {
			shell.setLocation(location);
		}
		shell.setVisible(true);
		return shell;
	}
}
