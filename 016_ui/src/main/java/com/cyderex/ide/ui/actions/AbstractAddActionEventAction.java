/*
 * Narrows the add-event action to command classes extending AbstractAddActionEventCommand, passing
 * the part and the class straight to the superclass.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AbstractAddActionEventCommand;

import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractAddActionEventAction extends AbstractAddEventAction {

	public AbstractAddActionEventAction(IWorkbenchPart part,
			Class<? extends AbstractAddActionEventCommand> cl) {
		super(part, cl);
	}

}
