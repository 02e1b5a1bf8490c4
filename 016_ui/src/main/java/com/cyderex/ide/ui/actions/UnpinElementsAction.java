/*
 * Graph editor action that passes false to the shared pin action and sets the Unpin label and
 * icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;

public final class UnpinElementsAction extends AbstractPinElementsAction {

	public UnpinElementsAction(MFGraphEditor graphEditor) {
		super(graphEditor, false);
		setText("Unpin");
		setDescription(getText());
		setImageDescriptor(WebMLImages.UNPIN_BOUNDARY_ELEMENTS.getDescriptor());
	}

}
