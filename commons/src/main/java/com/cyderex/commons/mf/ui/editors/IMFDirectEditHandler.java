package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.mf.IMFElement;

/** In-place editing of an element's text (its name usually) in the graph or the tree. */
public interface IMFDirectEditHandler {

	boolean isEnabled(IMFElement model);

	boolean isAvailableForGraphicalNode();

	boolean isAvailableForTreeNode();

	/** Puts the current value into the editing text. */
	void initialText(Text text, IMFElement model, EditPart editPart);

	/** The command that applies the edited text; null when there is nothing to do. */
	Command getCommand(String text, IMFElement model);
}
