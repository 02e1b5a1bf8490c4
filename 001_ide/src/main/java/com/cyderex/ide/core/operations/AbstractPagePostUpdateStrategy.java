/*
 * Post-update for abstract pages: it removes unneeded boundary events, then fixes layout parts by
 * panel, recording both into the shared extraChanges.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IAbstractPage;

public final class AbstractPagePostUpdateStrategy extends
		AbstractGenericPagePostUpdateStrategy<IAbstractPage> {

	@Override
	void doPostUpdate(IAbstractPage elem, IMFRootElement rootElem,
			RedoUndoOperations extraChanges) {
		PostUpdateStrategyOperationHelper.removeUselessBoundaryEvents(elem,
				rootElem, extraChanges);
		// Any Throwable from the panel fix is logged and swallowed, so the boundary-event removals
		// already added stay in extraChanges.
		try {
			LayoutPartsFixer.fixByPanel(elem, rootElem, extraChanges);
		} catch (Throwable t) {
			Logs.logError(t, WRCorePlugin.getDefault().getBundle());
		}
	}
}
