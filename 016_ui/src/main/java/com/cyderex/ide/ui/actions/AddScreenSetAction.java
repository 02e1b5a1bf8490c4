/*
 * Action that adds a screen set; the generic parent is given AddScreenSetCommand, and this class
 * only sets the label, tooltip and icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddScreenSetCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddScreenSetAction extends AddGenericElementAction {

	public AddScreenSetAction(IWorkbenchPart part) {
		super(part, AddScreenSetCommand.class);
		setText("Add Screen Set");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.SCREEN_SET.getDescriptor());
	}

}
