/*
 * Path dialog for an output directory that browses with the native directory chooser; the default
 * path falls back to "${webapps_loc}/${project_name}" when none is given.
 */
package com.cyderex.ide.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

public class OutputPathDialog extends PathWithVariablesDialog {

	public OutputPathDialog(Shell parent, String outputPath) {
		this(parent, outputPath, "${webapps_loc}/${project_name}");
	}

	public OutputPathDialog(Shell parent, String outputPath, String defaultPath) {
		super(parent, "Output Path", "Select the output path", defaultPath, outputPath);
	}

	@Override
	protected String browseFileSystem(Shell shell, String initialValue, String description) {
		DirectoryDialog dialog = new DirectoryDialog(shell, SWT.OPEN);
		dialog.setMessage(description);
		dialog.setFilterPath(initialValue);
		// Returns null when the user cancels, which the base class treats as keeping the current
		// text.
		return dialog.open();
	}

}
