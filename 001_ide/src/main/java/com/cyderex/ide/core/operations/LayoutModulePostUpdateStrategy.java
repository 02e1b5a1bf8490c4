/*
 * Post-update strategy for layout modules, built on the web model element base, whose postUpdate
 * hook returns null and builds no operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ILayoutModule;

public final class LayoutModulePostUpdateStrategy
extends AbstractWebModelElementPostUpdateStrategy<ILayoutModule>
{
    @SuppressWarnings("all")
    @Override
    RedoUndoOperations postUpdate( final ILayoutModule modelElem,
        final IMFRootElement rootElem ) {
        return null;
    }
}
