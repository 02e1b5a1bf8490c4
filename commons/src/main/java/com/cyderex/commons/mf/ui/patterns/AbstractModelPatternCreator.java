package com.cyderex.commons.mf.ui.patterns;

import org.eclipse.draw2d.geometry.Point;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

/** A pattern with a name and description; the subclass builds it in doCreate. */
public abstract class AbstractModelPatternCreator implements IModelPatternCreator {

	private final String name;
	private final String description;

	public AbstractModelPatternCreator(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** Where the pattern goes when no location is given. */
	protected Point getDefaultLocation() {
		return new Point(0, 0);
	}

	/**
	 * Builds the pattern under the element; the changes that must be undoable are recorded in redoUndoOps. Without
	 * an updater the pattern goes into a new model.
	 */
	protected abstract void doCreate(IMFElement selectedElement, RedoUndoOperations redoUndoOps, Point fixedLocation,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo updaterDebugInfo);

	public void create(IMFRootElement rootElement) {
		doCreate(rootElement, new RedoUndoOperations(), getDefaultLocation(), null, null);
	}

	public RedoUndoOperations create(IMFElement selectedElement, Point location, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo updaterDebugInfo) {
		RedoUndoOperations redoUndoOps = new RedoUndoOperations();
		doCreate(selectedElement, redoUndoOps, location != null ? location : getDefaultLocation(), updater,
				updaterDebugInfo);
		return redoUndoOps;
	}

	@Override
	public String toString() {
		return name;
	}
}
