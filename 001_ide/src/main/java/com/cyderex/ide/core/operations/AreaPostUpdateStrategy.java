/*
 * Post-update strategy for areas whose postUpdate always returns null instead of a
 * RedoUndoOperations, whatever element and root it gets.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IArea;

public final class AreaPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<IArea> {
	
	@Override
	RedoUndoOperations postUpdate(IArea element, IMFRootElement rootElement) {
		return null;
	}
	
}
