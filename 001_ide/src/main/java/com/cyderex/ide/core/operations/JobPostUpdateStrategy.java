/*
 * Post-update hook for jobs that returns null instead of a set of redo/undo operations, so a job
 * produces no follow-up changes.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IJob;

public final class JobPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<IJob> {

	@Override
	RedoUndoOperations postUpdate(IJob element, IMFRootElement rootElement) {
		return null;
	}

}
