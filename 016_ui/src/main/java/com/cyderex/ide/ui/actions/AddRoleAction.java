/*
 * Editor action that adds a role through the generic add-element action, giving it its own label,
 * tooltip and role icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddRoleCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddRoleAction extends AddGenericElementAction {

	public AddRoleAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart, AddRoleCommand.class);
		setText("Add Role");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.ROLE.getDescriptor());
	}

}
