/*
 * Base for grid actions that lets subclasses bind a command to the viewer of the selected edit
 * part.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractGridAction extends LazySelectionAction {

	public AbstractGridAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Only the first selected object is consulted; a null or empty selection, or a first object
	 * that is not an edit part, leaves the command's viewer unset.
	 */
	protected final void updateEditPartViewer(AbstractMFCommand cmd) {
		List<?> selectedObjs = getSelectedObjects();
		if (selectedObjs != null && !selectedObjs.isEmpty()) {
			Object obj = selectedObjs.get(0);
			if (obj instanceof EditPart) {
				cmd.setEditPartViewer(((EditPart) obj).getViewer());
			}
		}
	}
}
