package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddActionCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds an action through AddActionCommand. Here the tooltip, not the description, repeats the menu
 * text.
 */
public final class AddActionAction extends AbstractAddGenericModuleDefinitionReferenceAction {

	/**
	 * Constructor
	 * @param part this variable represent the part that holds the action.
	 */
	public AddActionAction(IWorkbenchPart part) {
		super(part, AddActionCommand.class);
		setText("Add Action");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.ACTION.getDescriptor());
	}
}
