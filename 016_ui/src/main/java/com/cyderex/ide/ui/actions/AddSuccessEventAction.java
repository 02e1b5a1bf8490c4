/*
 * Success-event add action; the base class does all the work, using AddSuccessEventCommand as the
 * command type.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddSuccessEventCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddSuccessEventAction extends AbstractAddActionEventAction {

	public AddSuccessEventAction(IWorkbenchPart part) {
		super(part, AddSuccessEventCommand.class);
	}

}
