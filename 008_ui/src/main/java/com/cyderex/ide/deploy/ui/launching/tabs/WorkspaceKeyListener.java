/*
 * Refreshes the OK button state of the workspace file selection dialog after each key release in
 * any widget it is attached to.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class WorkspaceKeyListener extends KeyAdapter {
    WorkspaceKeyListener(EditTaskPanel.WorkspaceFileSelectionDialog workspaceFileSelectionDialog) {
	this.dialog = workspaceFileSelectionDialog;
    }

    final EditTaskPanel.WorkspaceFileSelectionDialog dialog;

    @Override
    public void keyReleased(KeyEvent e) {
	dialog.updateOKButton();
    }
}
