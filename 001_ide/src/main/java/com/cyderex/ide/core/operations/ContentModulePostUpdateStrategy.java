/*
 * Builds the post-update operations for a content module. The running-profile operations are
 * computed against the updater's root element, collected into a new set, executed at once through
 * their redo step, and returned so they can be undone later.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

public class ContentModulePostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {
	
	@Override
	public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
		RedoUndoOperations operations = new RedoUndoOperations();
		RedoUndoOperations runningProfilesOperations = getRunningProfilesOperations(elem, updater.getRootElement());
		operations.addAll(runningProfilesOperations);
		operations.executeRedoOperations();
		return operations;
	}

}
