/*
 * Action that adds a screen by passing AddScreenCommand to the generic element action as the
 * command class to create.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddScreenCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddScreenAction extends AddGenericElementAction {

	public AddScreenAction(IWorkbenchPart part) {
		super(part, AddScreenCommand.class);
		setText("Add Screen");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.SCREEN.getDescriptor());
	}

}
