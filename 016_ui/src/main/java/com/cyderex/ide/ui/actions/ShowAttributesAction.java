package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Shows the attributes of the domain classes (editor toolbar "Show All Attributes").
 */
public class ShowAttributesAction extends ShowHideAttributesAction {

	public ShowAttributesAction(IWorkbenchPart part) {
		super(part, true);
	}
}
