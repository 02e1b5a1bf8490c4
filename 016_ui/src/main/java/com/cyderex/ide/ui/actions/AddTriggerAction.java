/*
 * Generic add action that creates a trigger through AddTriggerCommand, with its own label, a
 * matching tooltip and the trigger icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddTriggerCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddTriggerAction extends AddGenericElementAction {

	public AddTriggerAction(IWorkbenchPart part) {
		super(part, AddTriggerCommand.class);
		setText("Add Trigger");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.TRIGGER.getDescriptor());
	}

}
