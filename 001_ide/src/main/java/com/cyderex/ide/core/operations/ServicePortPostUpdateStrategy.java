/*
 * Service ports need no post-update work: postUpdate returns null instead of a set of undo/redo
 * operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IServicePort;

public final class ServicePortPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<IServicePort> {

	@Override
	RedoUndoOperations postUpdate(IServicePort port, IMFRootElement root) {
		return null;
	}

}
