/*
 * Re-checks the workspace file dialog's OK button when its text field's content actually changes,
 * skipping modify events that repeat the last seen text.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class WorkspaceModifyListener implements ModifyListener {
    WorkspaceModifyListener(
	    EditTaskPanel.WorkspaceFileSelectionDialog workspaceFileSelectionDialog) {
	dialog = workspaceFileSelectionDialog;
    }

    final EditTaskPanel.WorkspaceFileSelectionDialog dialog;
    private String lastValue;

    @Override
    public void modifyText(ModifyEvent e) {
	String newValue = dialog.textField.getText();
	// lastValue starts null, so the first event always triggers an update.
	if (newValue.equals(lastValue)) {
	    return;
	}

	dialog.updateOKButton();
	lastValue = newValue;
    }
}
