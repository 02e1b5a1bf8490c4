/*
 * Post-update strategy for layout fields whose postUpdate hook builds no redo/undo operations and
 * returns null for any field and root passed in.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ILayoutField;

public final class LayoutFieldPostUpdateStrategy
extends AbstractLayoutElementPostUpdateStrategy<ILayoutField>
{
    @SuppressWarnings("all")
    @Override
    RedoUndoOperations postUpdate( final ILayoutField modelElem,
        final IMFRootElement rootElem ) {
        return null;
    }
}
