/*
 * After a back event changes, this strategy checks its target. If getTargetScreen returns null,
 * the "target" attribute is set to null within the given operations, so the edit undoes with the
 * rest.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IBackEvent;

public final class BackEventPostUpdateStrategy extends
		EventPostUpdateStrategy<IBackEvent> {
	@Override
	protected void doPostUpdate2(IBackEvent event, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		if (event.getTargetScreen() == null) {
			Operations.changeAttributeValue(event, "target", null, operations,
					rootElement);
		}
	}
}
