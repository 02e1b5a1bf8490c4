package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IEditorPart;

/** The edit domain of the framework's editors, whose command stack is their undo/redo history. */
public class EditDomain extends DefaultEditDomain {

	public EditDomain(IEditorPart editorPart) {
		super(editorPart);
	}

	/** The undo/redo history (flush() forgets it). */
	public CommandStack getUndoRedoManager() {
		return getCommandStack();
	}
}
