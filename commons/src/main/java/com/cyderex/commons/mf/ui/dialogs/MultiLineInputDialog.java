/*
 * Shows a text either in a multi-line Text or, when setScriptViewer was called before opening, in
 * the script viewer's control, and copies it back from that widget only on OK. value starts as the
 * initial value, with null taken as empty, and Cancel leaves it unchanged. Subclasses may change
 * the preferred size in characters.
 */
package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a text of several lines; {@link #getValue()} holds the text after OK.
 */
public class MultiLineInputDialog extends TrayDialog {

	private final String title;

	private final String message;

	private String value;

	/**
	 * Null when a script viewer is used; okPressed picks its source by the same scriptViewer test,
	 * so the viewer set at open must still be set at OK.
	 */
	private Text text;

	/** The script editor shown in place of the plain text, or null. */
	private com.cyderex.commons.mf.ui.viewers.AbstractScriptViewer scriptViewer;

	public MultiLineInputDialog(Shell parentShell, String title, String message) {
		this(parentShell, title, message, "");
	}

	public MultiLineInputDialog(Shell parentShell, String title, String message, String initialValue) {
		super(parentShell);
		this.title = title;
		this.message = message;
		this.value = initialValue == null ? "" : initialValue;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		if (message != null) {
			new Label(area, SWT.WRAP).setText(message);
		}
		// The assignment inside the expression sets text only in the plain-text case.
		Control control = scriptViewer != null ? scriptViewer.createControl(area, SWT.BORDER)
				: (text = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// 80 columns by 12 lines by default, turned into pixels with the dialog font.
		data.widthHint = convertWidthInCharsToPixels(getPreferredWidthInChars());
		data.heightHint = convertHeightInCharsToPixels(getPreferredHeightInChars());
		control.setLayoutData(data);
		if (scriptViewer != null) {
			scriptViewer.setScript(value);
		} else {
			text.setText(value);
		}
		Dialog.applyDialogFont(area);
		return area;
	}

	protected int getPreferredWidthInChars() {
		return 80;
	}

	protected int getPreferredHeightInChars() {
		return 12;
	}

	@Override
	protected void okPressed() {
		value = scriptViewer != null ? scriptViewer.getScript() : text.getText();
		super.okPressed();
	}

	/** Edits the text in the script editor (with its completions) instead of a plain text box. */
	public void setScriptViewer(com.cyderex.commons.mf.ui.viewers.AbstractScriptViewer scriptViewer) {
		this.scriptViewer = scriptViewer;
	}

	/** Opens the dialog showing initialValue. */
	public int open(String initialValue) {
		// Overwrites any value kept from an earlier OK before the widgets are built from it.
		this.value = initialValue == null ? "" : initialValue;
		return open();
	}

	public String getValue() {
		return value;
	}
}
