package com.cyderex.commons.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** A title area dialog whose shell title, area title, message and buttons come from a configuration. */
public class CommonTitleAreaDialog extends TitleAreaDialog {

	private final DialogConfiguration configuration;

	public CommonTitleAreaDialog(Shell shell, DialogConfiguration configuration) {
		super(shell);
		this.configuration = configuration;
		setShellStyle(getShellStyle() | org.eclipse.swt.SWT.RESIZE);
	}

	public DialogConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (configuration.getDialogTitle() != null) {
			newShell.setText(configuration.getDialogTitle());
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		if (configuration.getAreaTitle() != null) {
			setTitle(configuration.getAreaTitle());
		}
		if (configuration.getAreaMessage() != null) {
			setMessage(configuration.getAreaMessage());
		}
		return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		DialogSupport.createButtons(configuration, parent, this::createButton);
	}

	/** OK and Cancel as JFace handles them; any other button of the configuration closes the dialog with its id. */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID || buttonId == IDialogConstants.CANCEL_ID) {
			super.buttonPressed(buttonId);
		} else {
			setReturnCode(buttonId);
			close();
		}
	}
}
