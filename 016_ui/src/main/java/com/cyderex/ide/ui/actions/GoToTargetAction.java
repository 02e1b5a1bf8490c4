/*
 * Navigates to the target end of the selection by passing false to AbstractGoToSourceTargetAction,
 * with matching text and icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.ui.IWorkbenchPart;

public final class GoToTargetAction extends AbstractGoToSourceTargetAction {
	public GoToTargetAction(IWorkbenchPart part) {
		super(part, false);

		setText("Go to Target");
		setDescription(getText());

		setImageDescriptor(WebMLImages.GOTO_TARGET.getDescriptor());
	}
}
