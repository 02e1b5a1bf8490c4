/*
 * Adds a landing event parameter through the generic add-element base, using
 * AddLandingEventParameterCommand and setting its own label, description and icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddLandingEventParameterCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddLandingEventParameterAction extends AddGenericElementAction
{

    public AddLandingEventParameterAction(IWorkbenchPart part)
    {
        super(part, AddLandingEventParameterCommand.class);
        setText("Add Landing Event Parameter");
        setDescription(getText());
        setImageDescriptor(WebMLImages.ADD_LANDING_EVENT_PARAMETER.getDescriptor());
    }

}
