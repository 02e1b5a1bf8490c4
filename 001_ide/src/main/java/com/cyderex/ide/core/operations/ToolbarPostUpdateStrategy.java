/*
 * After a toolbar is updated, removes the boundary events the helper finds useless, recording the
 * removals in the given operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IToolbar;

public final class ToolbarPostUpdateStrategy
		extends
		AbstractGenericPagePostUpdateStrategy<IToolbar> {

	@Override
	void doPostUpdate(IToolbar toolbar, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		PostUpdateStrategyOperationHelper.removeUselessBoundaryEvents(toolbar,
				rootElement, operations);
	}
}
