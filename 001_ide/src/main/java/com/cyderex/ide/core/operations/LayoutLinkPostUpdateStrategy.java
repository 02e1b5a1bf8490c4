/*
 * Collects the visibility condition reference operations for a layout link against the updater's
 * root element, applies them and returns them.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

public class LayoutLinkPostUpdateStrategy extends
		AbstractWebMLPostUpdateStrategy {
	public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
		RedoUndoOperations operations = new RedoUndoOperations();

		RedoUndoOperations visibilityConditionRefsOperations = getFixVisibilityConditionRefsOperations(elem, updater.getRootElement());
		operations.addAll(visibilityConditionRefsOperations);

		// Applied before returning, so the model already holds the changes the caller receives.
		operations.executeRedoOperations();
		return operations;
	}
}
