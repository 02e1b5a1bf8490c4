/*
 * Shows a resizable warning dialog for project conversion, with a top message, an optional
 * hyperlink and a bottom message stacked in one column. The texts are kept in fields by the
 * constructor; configureShell sets the title, and createDialogArea hands the whole layout to
 * createMessageArea. Activating the link goes through linkActivated, which opens the help resource
 * named by linkHRef, and any exception it throws is logged rather than passed on.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Dialog for project conversion, with a warning icon and an optional help link. 
 */
public class ProjectConversionDialog extends IconAndMessageDialog {

	/**
	 * The texts are captured once at construction and read when the shell and message area are
	 * built.
	 */
	private final String title;
	private final String messageTop;
	private final String messageBottom;
	private final String linkText;
	private final String linkHRef;

	public ProjectConversionDialog(final Shell parentShell, final String title, final String messageTop,
			final String messageBottom, final String linkText, final String linkHRef) {
		super(parentShell);
		this.title = title;
		this.messageTop = messageTop;
		this.messageBottom = messageBottom;
		this.linkText = linkText;
		this.linkHRef = linkHRef;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {
    	// Returns the given parent instead of creating a new composite, so the message area sits
    	// directly in it.
    	createMessageArea(parent);
		return parent;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IconAndMessageDialog#createMessageArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createMessageArea(Composite composite) {
		// The inherited part places the icon from getImage; the texts and link are added to a new
		// one-column composite inside it.
		composite = (Composite) super.createMessageArea(composite);
		final Composite mainComposite = new Composite(composite, SWT.NONE);
		mainComposite.setFont(mainComposite.getParent().getFont());
		GridLayout gl = new GridLayout();
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 5;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		mainComposite.setLayout(gl);
		GridData gd = null;
		gd = new GridData(GridData.FILL_BOTH);
	    // A fixed width hint of 300 dialog units makes long messages wrap instead of widening the
	    // dialog; a height hint of -1 is SWT.DEFAULT.
	    gd.widthHint = convertHorizontalDLUsToPixels(300);
	    gd.heightHint = -1;
		mainComposite.setLayoutData(gd);
		final Label messageLabelTop = new Label(mainComposite, getMessageLabelStyle());
		messageLabelTop.setText(messageTop);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
	    gd.widthHint = convertHorizontalDLUsToPixels(300);
	    gd.heightHint = -1;
		messageLabelTop.setLayoutData(gd);
		// The link appears only when linkText is not blank, so a text made only of whitespace also
		// hides it.
		if (!StringUtils.isBlank(linkText)) {
			final HyperlinkSettings linkSettings = new HyperlinkSettings(mainComposite.getDisplay());
			final Color activeForeground = linkSettings.getActiveForeground();
			final ImageHyperlink hLink = new ImageHyperlink(mainComposite, SWT.NONE);
			hLink.setFont(hLink.getParent().getFont());
			hLink.setUnderlined(true);
			hLink.setForeground(activeForeground);
			hLink.setText(linkText);
			// The href is set only when it is non-empty, but linkActivated reads the linkHRef
			// field directly either way.
			if (!Strings.isNullOrEmpty(linkHRef)) {
				hLink.setHref(linkHRef);
			}
			hLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					// Exceptions are logged to the plugin bundle, so a failing help lookup does
					// not escape the SWT event listener.
					try {
						ProjectConversionDialog.this.linkActivated(e);
					} catch (Exception exception) {
						Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
					}
				}
			});
		}
		final Label messageLabelBottom = new Label(mainComposite, getMessageLabelStyle());
		messageLabelBottom.setText(messageBottom);
		gd = new GridData(GridData.FILL_BOTH);
	    gd.widthHint = convertHorizontalDLUsToPixels(300);
	    gd.heightHint = -1;
		messageLabelBottom.setLayoutData(gd);
		return composite;
	}
	
	/**
	 * Protected so subclasses can change what the link does; the null display makes BusyIndicator
	 * use the current thread's display.
	 */
	protected void linkActivated(HyperlinkEvent e) {
		BusyIndicator.showWhile(null, new Runnable() {
			public void run() {
                PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(linkHRef);
			}
		});
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IconAndMessageDialog#getImage()
	 */
	@Override
	protected Image getImage() {
		// The warning icon is always used, whatever the message says.
		return getWarningImage();
	}
}
