/*
 * Navigates to the source end of the selection by passing true to AbstractGoToSourceTargetAction,
 * with matching text and icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.ui.IWorkbenchPart;

public final class GoToSourceAction extends AbstractGoToSourceTargetAction {
	public GoToSourceAction(IWorkbenchPart part) {
		super(part, true);

		setText("Go to Source");
		setDescription(getText());

		setImageDescriptor(WebMLImages.GOTO_SOURCE.getDescriptor());
	}
}
