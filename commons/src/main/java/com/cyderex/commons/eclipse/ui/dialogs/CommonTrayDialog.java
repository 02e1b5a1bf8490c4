/*
 * A TrayDialog whose shell title, area title and message and button row come from a
 * DialogConfiguration, with DialogSupport making the buttons and the labelled area. Subclasses put
 * their controls in the composite that createDialogArea returns, which sits below the title and
 * message when either is set.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** The tray dialog counterpart of {@link CommonDialog}. */
public class CommonTrayDialog extends TrayDialog {

	private final DialogConfiguration configuration;

	public CommonTrayDialog(Shell shell, DialogConfiguration configuration) {
		super(shell);
		this.configuration = configuration;
		// The resize style is added in the constructor because the shell is created later with the
		// style then set.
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
	protected Control createDialogArea(Composite parent) {
		return DialogSupport.wrapArea(configuration, (Composite) super.createDialogArea(parent));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// this::createButton hands over Dialog's own createButton, so each button is registered
		// with the dialog and its presses reach buttonPressed.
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
