package com.cyderex.commons.mf.ui;

import com.cyderex.commons.mf.ui.editors.EditDomain;
import org.eclipse.ui.IEditorPart;

/**
 * The edit domain shared by every editor open on one model: one MFCommandStack, so an undo in
 * any page undoes the last change of the model.
 */
public class MFEditDomain extends EditDomain {

	public MFEditDomain(IEditorPart editorPart) {
		super(editorPart);
		getCommandStack();
	}

	/** GEF's constructor asks for the stack before this one's is set: it gets its MFCommandStack then. */
	@Override
	public MFCommandStack getCommandStack() {
		if (!(super.getCommandStack() instanceof MFCommandStack)) {
			setCommandStack(new MFCommandStack());
		}
		return (MFCommandStack) super.getCommandStack();
	}
}
