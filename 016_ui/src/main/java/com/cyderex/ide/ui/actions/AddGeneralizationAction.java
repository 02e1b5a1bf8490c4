/*
 * Connection action for adding a generalization between two model elements. Enablement first
 * applies the base connection checks and then asks AddGeneralizationCommand whether the selected
 * element can start one. canJoin asks the same command whether a source and target pair may be
 * linked.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddGeneralizationCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddGeneralizationAction extends AbstractConnectionAction
{

    public AddGeneralizationAction(IWorkbenchPart part)
    {
        super(part, "Generalization");
        setText("Add Generalization");
        setDescription(getText());
        setImageDescriptor(WebMLImages.GENERALIZATION.getDescriptor());
    }

    @Override
    protected final boolean calculateEnabled()
    {
        // The base conditions are checked first, so the command is consulted only when the base
        // already allows the action.
        if (!super.calculateEnabled())
            return false;
        return AddGeneralizationCommand.canStart(SelectionHelper
                .getModelElement(getSelection(), true));
    }

    @Override
    public boolean canJoin(IMFElement source, IMFElement target)
    {
        return AddGeneralizationCommand.canConnect(source, target);
    }

}
