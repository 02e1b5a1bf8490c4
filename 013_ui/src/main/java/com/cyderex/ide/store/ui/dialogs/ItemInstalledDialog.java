/*
 * An information dialog with only an OK button, showing the store's "done" icon in place of the
 * standard information icon.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.cyderex.ide.store.ui.graphics.StoreImage;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public final class ItemInstalledDialog extends MessageDialog {
	
	private ItemInstalledDialog(Shell parentShell, String dialogTitle, String dialogMessage) {
		super(parentShell, dialogTitle, null, dialogMessage, MessageDialog.INFORMATION,
				new String[] { IDialogConstants.OK_LABEL }, 0);
	}
	
	/**
	 * Overriding getImage replaces the icon that MessageDialog would pick for INFORMATION.
	 */
	public Image getImage() {
		return StoreImage.DONE_32.get();
	}
	
	public static void open(Shell parent, String title, String message) {
		ItemInstalledDialog dialog = new ItemInstalledDialog(parent, title, message);
		// The style is set before open, so it takes effect when the shell is created.
		dialog.setShellStyle(dialog.getShellStyle() | SWT.SHEET);
		dialog.open();
	}
}
