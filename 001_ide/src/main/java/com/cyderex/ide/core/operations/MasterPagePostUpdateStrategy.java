/*
 * After a master page changes, collects the operations that fix visibility condition references
 * against the model root, applies them at once and returns them.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

public class MasterPagePostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {

	public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
		RedoUndoOperations operations = new RedoUndoOperations();
		
		RedoUndoOperations visibilityConditionRefsOperations = getFixVisibilityConditionRefsOperations(elem, updater.getRootElement());
		operations.addAll(visibilityConditionRefsOperations);
		
		// Redo runs here, so the returned operations are already applied.
		operations.executeRedoOperations();

		return operations;
	}

}
