package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IServiceView;

/**
 * Post update strategy for service views; it always returns null.
 */
public final class ServiceViewPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<IServiceView> {

	@Override
	RedoUndoOperations postUpdate(IServiceView sView, IMFRootElement root) {
		// service views does not require any post update processing.
		return null;
	}

}
