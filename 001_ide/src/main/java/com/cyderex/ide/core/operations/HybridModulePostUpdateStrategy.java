/*
 * Builds the post-update operations for a hybrid module, both computed against the updater's root
 * element: landmark order operations first, then running profile reference operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

public class HybridModulePostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {

	public RedoUndoOperations getOperations(IMFElement elem,
			MFPostUpdater updater) {
		RedoUndoOperations operations = new RedoUndoOperations();

		RedoUndoOperations landmarksOrderOperations = getLandmarksOrderOperations(elem, updater.getRootElement());
		operations.addAll(landmarksOrderOperations);

		// Fix running profile refs
		RedoUndoOperations runningProfilesOperations = getRunningProfilesOperations(elem, updater.getRootElement());
		operations.addAll(runningProfilesOperations);
		
		// The collected operations are applied here, so the caller receives changes that are
		// already made.
		operations.executeRedoOperations();
		return operations;
	}

}
