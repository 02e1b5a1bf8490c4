/*
 * Adds a package through the generic add-element base, using AddPackageCommand, and sets the
 * label, description and package icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddPackageCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddPackageAction extends AddGenericElementAction {
    
    public AddPackageAction(IWorkbenchPart part) {
        super(part, AddPackageCommand.class);
        setText("Add Package");
        setDescription(getText());
        setImageDescriptor(WebMLImages.PACKAGE.getDescriptor());
    }

}
