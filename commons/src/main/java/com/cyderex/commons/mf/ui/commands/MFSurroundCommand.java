package com.cyderex.commons.mf.ui.commands;

import java.util.Map;

import org.eclipse.gef.EditPartViewer;

/**
 * Surrounds elements with a new element (or moves them into another): a subclass creates the
 * surrounding element at the location set (the top-left of the surrounded elements), moves the
 * elements into it, and tells the ids it had to change.
 */
public abstract class MFSurroundCommand extends SelectionCommand {

	public MFSurroundCommand(String modelId) {
		super(modelId);
	}

	/** The ids changed by the last execution (old id to new id). */
	public abstract Map<String, String> getOldId2newIdMap();

	/** Clears the selection of the viewer and gives it the focus (so the new element can be edited at once). */
	protected void deselectAllGainingFocus() {
		deselectAll();
		EditPartViewer viewer = getEditPartViewer();
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			viewer.getControl().setFocus();
		}
	}
}
