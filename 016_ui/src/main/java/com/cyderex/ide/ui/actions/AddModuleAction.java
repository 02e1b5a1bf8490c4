/*
 * Adds a module by passing AddModuleCommand's class to the module-definition-reference action
 * base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddModuleCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddModuleAction extends
        AbstractAddGenericModuleDefinitionReferenceAction
{
    public AddModuleAction(IWorkbenchPart part)
    {
        super(part, AddModuleCommand.class);
    }

}
