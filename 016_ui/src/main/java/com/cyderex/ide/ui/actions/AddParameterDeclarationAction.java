/*
 * Adds a parameter declaration through the generic add-element base, using
 * AddParameterDeclarationCommand, and sets its label, description and icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddParameterDeclarationCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.ui.IWorkbenchPart;

public final class AddParameterDeclarationAction extends AddGenericElementAction
{
    
    public AddParameterDeclarationAction(IWorkbenchPart part)
    {
        super(part, AddParameterDeclarationCommand.class);
        // The label is "Add " followed by whatever generic text WebMLElementLabelProvider gives
        // for IParameterDeclaration.
        setText("Add " + WebMLElementLabelProvider.getGenericText(IParameterDeclaration.class));
        setDescription(getText());
        setImageDescriptor(WebMLImages.PARAMETER_DECLARATION.getDescriptor());
    }
        

}
