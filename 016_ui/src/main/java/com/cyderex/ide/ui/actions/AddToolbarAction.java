/*
 * Generic add action that creates a toolbar through AddToolbarCommand, with its own label, a
 * matching tooltip and the toolbar icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddToolbarCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class AddToolbarAction extends AddGenericElementAction {

	public AddToolbarAction(IWorkbenchPart part) {
		super(part, AddToolbarCommand.class);
		setText("Add Toolbar");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.TOOLBAR.getDescriptor());
	}
		
}
