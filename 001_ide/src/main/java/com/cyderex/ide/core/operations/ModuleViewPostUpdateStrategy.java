/*
 * When a module view changes, gathers the running profile operations computed from the element and
 * the model root, executes them at once and returns them, so the caller holds what was applied.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

public class ModuleViewPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {

	public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
		RedoUndoOperations operations = new RedoUndoOperations();

		RedoUndoOperations runningProfilesOperations = getRunningProfilesOperations(elem, updater.getRootElement());
		operations.addAll(runningProfilesOperations);

		operations.executeRedoOperations();

		return operations;
	}

}
