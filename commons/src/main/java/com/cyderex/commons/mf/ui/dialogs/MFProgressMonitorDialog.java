package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The progress dialog of the MF operations.
 */
public class MFProgressMonitorDialog extends ProgressMonitorDialog {

	public MFProgressMonitorDialog(Shell parent) {
		super(parent);
	}
}
