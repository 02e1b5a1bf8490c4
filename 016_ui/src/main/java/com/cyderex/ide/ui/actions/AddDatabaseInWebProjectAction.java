package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Implements the 'Add Database' contextual action on the service data providers node of the
 * project editor.
 */
public class AddDatabaseInWebProjectAction extends AbstractAddDatabaseAction {

	public AddDatabaseInWebProjectAction(IWorkbenchPart part) {
		super(part, true);
	}
}
