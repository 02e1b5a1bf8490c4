package com.cyderex.commons.mf.ui.editors;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.SelectionManager;

/**
 * The selection manager of the framework's viewers: GEF's, with the viewer's list of selected
 * edit parts open to subclasses (which answer another selection than the edit parts selected).
 */
public class MFSelectionManager extends SelectionManager {

	/** The selected edit parts: the viewer's own list, kept by GEF's manager. */
	@SuppressWarnings("rawtypes")
	protected List selection;

	public MFSelectionManager() {
		super();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void internalInitialize(EditPartViewer viewer, List selection, Runnable notifier) {
		super.internalInitialize(viewer, selection, notifier);
		this.selection = selection;
	}
}
