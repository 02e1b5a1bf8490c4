/*
 * Lets the user rename an element in place: the text field opens with the element's current name,
 * fully selected, and a changed value becomes a SetAttributeCommand labelled Rename.
 */
package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;

/** Renames an element: edits its "name" attribute. */
public class NameDirectEditHandler extends AbstractTextGraphDirectEditHandler {

	public boolean isEnabled(IMFElement model) {
		// A null model is refused before its root element is checked.
		return model != null && model.getRootElement() != null;
	}

	public void initialText(Text text, IMFElement model, EditPart editPart) {
		text.setText(model.valueOf("@name"));
		text.selectAll();
	}

	public Command getCommand(String text, IMFElement model) {
		// No command is returned for a null text or an unchanged name, so submitting the same name
		// changes nothing.
		if (text == null || text.equals(model.valueOf("@name"))) {
			return null;
		}
		SetAttributeCommand command = new SetAttributeCommand(model, "name", text, model.getModelId(), null);
		command.setLabel("Rename");
		return command;
	}
}
