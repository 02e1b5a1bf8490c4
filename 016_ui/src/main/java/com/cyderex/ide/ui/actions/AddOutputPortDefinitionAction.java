/*
 * Adds an output port definition by passing AddOutputPortDefinitionCommand's class to the
 * port-definition action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddOutputPortDefinitionCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddOutputPortDefinitionAction extends AbstractAddPortDefinitionAction
{
    public AddOutputPortDefinitionAction(IWorkbenchPart part)
    {
        super(part, AddOutputPortDefinitionCommand.class);
    }

}
