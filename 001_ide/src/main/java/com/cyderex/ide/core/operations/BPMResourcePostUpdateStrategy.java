/*
 * postUpdateChanges returns null for every BPM resource, so this strategy builds no follow-up
 * edits.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IBPMResource;

/**
 * BPMResource post-update strategy.
 *
 */
public final class BPMResourcePostUpdateStrategy extends
		AbstractWebMLPostUpdateStrategy<IBPMResource> {

	@Override
	protected RedoUndoOperations postUpdateChanges(IBPMResource elem, IMFRootElement rootElement) {
		return null;
	}
}
