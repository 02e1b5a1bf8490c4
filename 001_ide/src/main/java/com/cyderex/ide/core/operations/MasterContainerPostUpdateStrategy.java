/*
 * Post-update strategy for master containers whose type-specific step is empty, so only the
 * generic page base strategy's own work takes place.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IMasterContainer;

public final class MasterContainerPostUpdateStrategy extends
		AbstractGenericPagePostUpdateStrategy<IMasterContainer> {
	
	@Override
	void doPostUpdate(IMasterContainer page, IMFRootElement rootElement,
			RedoUndoOperations operations) {
	}
}
