package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Hides the attributes of the domain classes (editor toolbar "Hide All Attributes").
 */
public class HideAttributesAction extends ShowHideAttributesAction {

	public HideAttributesAction(IWorkbenchPart part) {
		super(part, false);
	}
}
