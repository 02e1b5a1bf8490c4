/*
 * Restricts the generic add-element action to AbstractAddPortCommand subclasses, passing the part
 * and the class to the superclass unchanged.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AbstractAddPortCommand;

import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractAddPortAction extends AddGenericElementAction {

	public AbstractAddPortAction(IWorkbenchPart part,
			Class<? extends AbstractAddPortCommand> cl) {
		super(part, cl);
	}
}
