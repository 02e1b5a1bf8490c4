package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddAreaCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * This action add a new area to the actual View/Area
 */
public final class AddAreaAction extends AddGenericElementAction {

	/**
	 * The description repeats the menu text.
	 */
	public AddAreaAction(IWorkbenchPart part) {
		super( part, AddAreaCommand.class);
		setText("Add Area");
		setDescription(getText());
		setImageDescriptor(WebMLImages.AREA.getDescriptor());
	}
}
