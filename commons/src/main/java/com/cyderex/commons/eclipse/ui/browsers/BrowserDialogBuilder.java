/*
 * Collects shell, title, size and url through chained setters; build then makes an anonymous JFace
 * Dialog that captures those values in final locals, so setter calls after build do not change a
 * dialog already made. The dialog area is created when the dialog opens: a Browser is tried first,
 * and an SWTError from it switches to a link that launches the url in the system browser.
 */
package com.cyderex.commons.eclipse.ui.browsers;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import com.cyderex.commons.eclipse.ui.Workbenches;

/**
 * Builds a resizable dialog showing a web page in an embedded browser. Where the platform has no
 * embedded browser, the dialog shows a link that opens the page in the system browser.
 */
public class BrowserDialogBuilder {

	private Shell shell;
	private String title;
	/**
	 * Default 800 by 600 pixels; setting null lets JFace compute the initial size instead.
	 */
	private Point size = new Point(800, 600);
	private String url;

	public BrowserDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}

	public BrowserDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public BrowserDialogBuilder size(Point size) {
		this.size = size;
		return this;
	}

	public BrowserDialogBuilder url(String url) {
		this.url = url;
		return this;
	}

	public Dialog build() {
		final String title = this.title;
		final Point size = this.size;
		final String url = this.url;
		// With no shell set, the parent is the active window's shell from Workbenches, which may
		// be null.
		return new Dialog(shell != null ? shell : Workbenches.getActiveShell()) {
			{
				// The instance initializer adds resizing and maximizing before the shell is
				// created, since the style is read at creation.
				setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
			}

			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				if (title != null) {
					newShell.setText(title);
				}
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				try {
					Browser browser = new Browser(area, SWT.NONE);
					GridDataFactory.fillDefaults().grab(true, true).applyTo(browser);
					if (url != null) {
						browser.setUrl(url);
					}
				} catch (SWTError e) {
					Link link = new Link(area, SWT.WRAP);
					link.setText("No embedded browser is available. Open <a>" + url + "</a> in the system browser.");
					link.addListener(SWT.Selection, event -> Program.launch(url));
					GridDataFactory.fillDefaults().grab(true, false).applyTo(link);
				}
				return area;
			}

			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				// The only button is Close, made default so that Enter closes the dialog.
				createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
			}

			@Override
			protected void buttonPressed(int buttonId) {
				if (buttonId == IDialogConstants.CLOSE_ID) {
					// Close ends the dialog with OK rather than a cancel code.
					setReturnCode(OK);
					close();
				} else {
					super.buttonPressed(buttonId);
				}
			}

			@Override
			protected Point getInitialSize() {
				return size != null ? size : super.getInitialSize();
			}
		};
	}
}
