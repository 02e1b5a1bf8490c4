/*
 * Post-update strategy for layout fragments, built on the web model element base, whose postUpdate
 * hook returns null and builds no operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ILayoutFragment;

public final class LayoutFragmentPostUpdateStrategy
extends AbstractWebModelElementPostUpdateStrategy<ILayoutFragment>
{
    @SuppressWarnings("all")
    @Override
    RedoUndoOperations postUpdate( final ILayoutFragment modelElem,
        final IMFRootElement rootElem ) {
        return null;
    }
}
