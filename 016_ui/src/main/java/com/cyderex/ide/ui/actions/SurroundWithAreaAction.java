/*
 * Surround action that wraps the selection in a new area and sets its own label, description and
 * area icon.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IArea;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.ui.IWorkbenchPart;

public final class SurroundWithAreaAction extends WebMLSurroundWithElementAction {

	public SurroundWithAreaAction(IWorkbenchPart part) {
		super(part, IArea.class);
		setText("Surround with Area");
		setDescription(getText());
		setImageDescriptor(WebMLImages.AREA.getDescriptor());
	}

}
