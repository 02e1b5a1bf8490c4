/*
 * Adds an output port by passing AddOutputPortCommand's class to the port-action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddOutputPortCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddOutputPortAction extends AbstractAddPortAction
{
    public AddOutputPortAction(IWorkbenchPart part)
    {
        super(part, AddOutputPortCommand.class);
    }

}
