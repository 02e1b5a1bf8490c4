/*
 * Adds an abstract page by passing AddAbstractPageCommand to the generic add-element base, and
 * sets the label, a matching description and the abstract page icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddAbstractPageCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddAbstractPageAction extends AddGenericElementAction {

	public AddAbstractPageAction(IWorkbenchPart part) {
        super(part, AddAbstractPageCommand.class);
        setText("Add Abstract Page");
        setDescription(getText());
        setImageDescriptor(WebMLImages.ABSTRACT_PAGE.getDescriptor());
	}
	
}
