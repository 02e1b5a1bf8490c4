package com.cyderex.eclipse.ui.dialogs;

import org.eclipse.swt.widgets.Shell;

/** The same helper under the package name that older parts import. */
public class CommonDialog extends com.cyderex.commons.eclipse.ui.dialogs.CommonDialog {

	public CommonDialog(Shell parentShell, com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration configuration) {
		super(parentShell, configuration);
	}
}
