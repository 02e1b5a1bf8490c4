package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Implements the 'Add Database' contextual action on the domain model.
 */
public class AddDatabaseAction extends AbstractAddDatabaseAction {

	public AddDatabaseAction(IWorkbenchPart part) {
		super(part, false);
	}
}
