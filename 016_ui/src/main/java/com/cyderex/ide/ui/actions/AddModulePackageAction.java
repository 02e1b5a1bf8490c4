/*
 * Adds a module package as a module package child, and offers the action only when the graph
 * editor's input is a definitions bag.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.ui.commands.AddModulePackageCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddModulePackageAction extends AbstractAddModulePackageChildAction
{

    public AddModulePackageAction(IWorkbenchPart part)
    {
        super(part, AddModulePackageCommand.class);
    }

    @Override
    protected boolean supportGraphEditorInput(IMFElement graphEditorInput)
    {
        // A null input fails the instanceof test, so it returns false.
        return graphEditorInput instanceof IDefinitionsBag;
    }
}
