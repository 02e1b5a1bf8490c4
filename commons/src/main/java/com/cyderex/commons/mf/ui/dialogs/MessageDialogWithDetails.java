package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A message dialog with a read-only details text below the message.
 */
public class MessageDialogWithDetails extends MessageDialog {

	private final String details;

	public MessageDialogWithDetails(Shell parentShell, String title, String message, int kind, String[] buttonLabels,
			int defaultIndex, String details) {
		super(parentShell, title, null, message, kind, buttonLabels, defaultIndex);
		this.details = details;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		if (details == null || details.isEmpty()) {
			return null;
		}
		Text text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		text.setText(details);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 120;
		data.widthHint = 400;
		text.setLayoutData(data);
		return text;
	}

	/**
	 * Opens the dialog (kind: a MessageDialog kind, e.g. 4 for a warning... as MessageDialog);
	 * resizable and withDetails as asked; returns the index of the button pressed.
	 */
	public static int open(Shell parent, String title, String message, int kind, String[] buttonLabels, int defaultIndex,
			boolean sheet, boolean withDetails, String details) {
		MessageDialogWithDetails d = new MessageDialogWithDetails(parent, title, message, kind, buttonLabels, defaultIndex,
				withDetails ? details : null);
		return d.open();
	}
}
