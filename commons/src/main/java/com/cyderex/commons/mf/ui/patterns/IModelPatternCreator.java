package com.cyderex.commons.mf.ui.patterns;

import org.eclipse.draw2d.geometry.Point;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

/** A ready-made piece of model (e.g. login and home) that can be put into a new model or into an element. */
public interface IModelPatternCreator {

	String getName();

	String getDescription();

	/** Puts the pattern into a new model (no undo). */
	void create(IMFRootElement rootElement);

	/**
	 * Puts the pattern into the element, at the location (null: the pattern's default one); returns the operations
	 * that redo and undo it, already run.
	 */
	RedoUndoOperations create(IMFElement selectedElement, Point location, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo updaterDebugInfo);
}
