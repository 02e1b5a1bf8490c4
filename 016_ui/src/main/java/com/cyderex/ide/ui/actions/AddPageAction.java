/*
 * Adds a page through the generic add-element base, using AddPageCommand, and sets the label,
 * description and page icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddPageCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddPageAction extends AddGenericElementAction {
    
    public AddPageAction(IWorkbenchPart part) {
        super(part, AddPageCommand.class);
        setText("Add Page");
        setDescription(getText());
        setImageDescriptor(WebMLImages.PAGE.getDescriptor());
    }

}
