/*
 * Adds a domain class from the editor by giving AddDomainClassCommand's class to the generic
 * add-element base, and sets the action's label, description and class icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddDomainClassCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddDomainClassAction extends AddGenericElementAction
{

    public AddDomainClassAction(IWorkbenchPart part)
    {
        super(part, AddDomainClassCommand.class);
        setText("Add Class");
        setDescription(getText());
        setImageDescriptor(WebMLImages.DOMAIN_CLASS.getDescriptor());
    }

}
