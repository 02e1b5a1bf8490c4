/*
 * Adds a master container through the generic add-element base, using AddMasterContainerCommand,
 * and sets the label, description and container icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddMasterContainerCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddMasterContainerAction extends AddGenericElementAction {
    
    public AddMasterContainerAction(IWorkbenchPart part) {
        super(part, AddMasterContainerCommand.class);
        setText("Add Master Container");
        setDescription(getText());
        setImageDescriptor(WebMLImages.MASTER_CONTAINER.getDescriptor());
    }

}
