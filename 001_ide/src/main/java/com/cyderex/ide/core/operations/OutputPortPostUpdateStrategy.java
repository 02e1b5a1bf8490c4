package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IOutputPort;

/**
 * This is the post-update strategy for output port elements.
 */
public final class OutputPortPostUpdateStrategy
		extends
			AbstractPortPostUpdateStrategy<IOutputPort> {

	/**
	 * Default constructor
	 */
	public OutputPortPostUpdateStrategy() {
		// Output ports need no post-update work, so doPostUpdate below is left empty.
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void doPostUpdate(IOutputPort element, IMFRootElement rootElement,
			RedoUndoOperations operations) {
	}
}
