/*
 * Post-update strategy for screen sets that does no follow-up work: postUpdate always returns null
 * and records no operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IScreenSet;

public final class ScreenSetPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<IScreenSet> {

    @Override
    RedoUndoOperations postUpdate(final IScreenSet rootElem, final IMFRootElement webMLModel) {
        return null;
    }

}
