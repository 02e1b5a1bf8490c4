package com.cyderex.commons.mf.ui;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.ui.IEditorPart;

/**
 * The edit domain shared by every editor open on one model: one MFCommandStack, so an undo in
 * any page undoes the last change of the model.
 */
public class MFEditDomain extends DefaultEditDomain {

	public MFEditDomain(IEditorPart editorPart) {
		super(editorPart);
		setCommandStack(new MFCommandStack());
	}

	@Override
	public MFCommandStack getCommandStack() {
		return (MFCommandStack) super.getCommandStack();
	}
}
