/*
 * Adds an input port by passing AddInputPortCommand's class to the port-action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddInputPortCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddInputPortAction extends AbstractAddPortAction
{
    public AddInputPortAction(IWorkbenchPart part)
    {
        super(part, AddInputPortCommand.class);
    }
}
