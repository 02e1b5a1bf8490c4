/*
 * Labelled "Add XOR Page", it adds an alternative element through the generic add-element base and
 * AddAlternativeCommand, and shows the alternative icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddAlternativeCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddAlternativeAction extends AddGenericElementAction {

	public AddAlternativeAction(IWorkbenchPart part) {
		super(part, AddAlternativeCommand.class);
		setText("Add XOR Page");
		setDescription(getText());
		setImageDescriptor(WebMLImages.ALTERNATIVE.getDescriptor());
	}

}
