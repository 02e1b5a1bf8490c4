/*
 * Editor action labelled Pin that passes true to the shared pin-elements base action and shows the
 * boundary-pin image.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WebMLImages;

public final class PinElementsAction extends AbstractPinElementsAction {

	public PinElementsAction(final MFGraphEditor graphEditor) {
		super(graphEditor, true);
		setText("Pin");
		setDescription(getText());
		setImageDescriptor(WebMLImages.PIN_BOUNDARY_ELEMENTS.getDescriptor());
	}

}
