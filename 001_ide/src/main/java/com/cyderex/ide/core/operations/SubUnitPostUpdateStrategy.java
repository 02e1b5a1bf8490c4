/*
 * Post-update strategy for sub-units that does nothing: postUpdate returns null rather than any
 * redo or undo operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ISubUnit;

public final class SubUnitPostUpdateStrategy extends
		AbstractWebModelElementPostUpdateStrategy<ISubUnit> {

	@Override
	RedoUndoOperations postUpdate(ISubUnit element, IMFRootElement rootElement) {
		return null;
	}

}
