/*
 * Adds a module view as a package by passing AddModuleViewAsPackageCommand's class to the generic
 * add-element base.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddModuleViewAsPackageCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddModuleViewAsPackageAction extends AddGenericElementAction
{
    public AddModuleViewAsPackageAction(IWorkbenchPart part)
    {
        super(part, AddModuleViewAsPackageCommand.class);
    }

}
