/*
 * Post-update strategy for layout viewers that does no follow-up work; postUpdate returns null
 * rather than an operations object.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ILayoutViewer;

public final class LayoutViewerPostUpdateStrategy extends
		AbstractWebModelElementPostUpdateStrategy<ILayoutViewer> {

	@Override
	RedoUndoOperations postUpdate(ILayoutViewer element,
			IMFRootElement rootElement) {
		return null;
	}
}
