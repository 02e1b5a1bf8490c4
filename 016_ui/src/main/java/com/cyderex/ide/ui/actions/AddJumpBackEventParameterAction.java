/*
 * Adds a jump back event parameter through the generic add-element base, using
 * AddJumpBackEventParameterCommand and setting its own label, description and icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddJumpBackEventParameterCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddJumpBackEventParameterAction extends AddGenericElementAction
{
    public AddJumpBackEventParameterAction(IWorkbenchPart part)
    {
        super(part, AddJumpBackEventParameterCommand.class);
        setText("Add Jump Back Event Parameter");
        setDescription(getText());
        setImageDescriptor(WebMLImages.ADD_JUMP_BACK_PARAMETER.getDescriptor());
    }

}
