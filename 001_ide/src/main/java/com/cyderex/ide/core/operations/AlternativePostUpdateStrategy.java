/*
 * Post-update strategy for alternatives whose postUpdate always returns null instead of a
 * RedoUndoOperations, for any element and root.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IAlternative;

public final class AlternativePostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<IAlternative> {
	
	@Override
	RedoUndoOperations postUpdate(IAlternative element, IMFRootElement rootElement) {
		return null;
	}
	
}
