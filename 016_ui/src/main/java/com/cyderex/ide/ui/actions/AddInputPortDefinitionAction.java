/*
 * Adds an input port definition by passing AddInputPortDefinitionCommand's class to the
 * port-definition action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddInputPortDefinitionCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddInputPortDefinitionAction extends AbstractAddPortDefinitionAction
{
    public AddInputPortDefinitionAction(IWorkbenchPart part)
    {
        super(part, AddInputPortDefinitionCommand.class);
    }


}
