/*
 * Post-update strategy for layout events whose postUpdate hook builds no redo/undo operations and
 * returns null for any event and root passed in.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ILayoutEvent;

public final class LayoutEventPostUpdateStrategy
extends AbstractLayoutElementPostUpdateStrategy<ILayoutEvent>
{
    @SuppressWarnings("all")
    @Override
    RedoUndoOperations postUpdate( final ILayoutEvent modelElem,
        final IMFRootElement rootElem ) {
        return null;
    }
}
