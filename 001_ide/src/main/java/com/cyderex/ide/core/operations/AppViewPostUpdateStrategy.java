/*
 * Post-update strategy for app views whose postUpdate always returns null instead of a
 * RedoUndoOperations, whatever element and root it gets.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IAppView;

public final class AppViewPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<IAppView> {
	
	@Override
	RedoUndoOperations postUpdate(IAppView element, IMFRootElement rootElement) {
		return null;
	}
	
}
