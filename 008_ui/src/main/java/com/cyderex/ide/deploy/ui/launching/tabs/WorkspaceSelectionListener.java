/*
 * When the viewer selection changes, updates the workspace file dialog's text field and then
 * re-checks its OK button, in that order.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class WorkspaceSelectionListener implements ISelectionChangedListener {
    WorkspaceSelectionListener(
	    EditTaskPanel.WorkspaceFileSelectionDialog workspaceFileSelectionDialog) {
	dialog = workspaceFileSelectionDialog;
    }

    final EditTaskPanel.WorkspaceFileSelectionDialog dialog;

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
	dialog.updateTextField();
	dialog.updateOKButton();
    }
}
