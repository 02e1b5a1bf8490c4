/*
 * Adds a hybrid module definition as a module package child, and offers the action only when the
 * graph editor's input is a module definitions bag.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.ui.commands.AddHybridModuleDefinitionCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddHybridModuleDefinitionAction extends
        AbstractAddModulePackageChildAction
{

    public AddHybridModuleDefinitionAction(IWorkbenchPart part)
    {
        super(part, AddHybridModuleDefinitionCommand.class);
    }

    @Override
    protected boolean supportGraphEditorInput(IMFElement graphEditorInput)
    {
        // A null input fails the instanceof test, so it returns false.
        return graphEditorInput instanceof IModuleDefinitionsBag;
    }

}
