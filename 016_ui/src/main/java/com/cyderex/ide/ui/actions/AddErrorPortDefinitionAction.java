/*
 * Adds an error port definition by passing AddErrorPortDefinitionCommand's class to the
 * port-definition action base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddErrorPortDefinitionCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddErrorPortDefinitionAction extends
        AbstractAddPortDefinitionAction
{

    public AddErrorPortDefinitionAction(IWorkbenchPart part)
    {
        super(part, AddErrorPortDefinitionCommand.class);
    }

}
