/*
 * Post-update strategy for layout attribute elements whose postUpdate hook builds no redo/undo
 * operations and returns null for any attribute and root element passed in.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ILayoutAttribute;

public final class LayoutAttributePostUpdateStrategy
extends AbstractLayoutElementPostUpdateStrategy<ILayoutAttribute>
{
    @SuppressWarnings("all")
    @Override
    RedoUndoOperations postUpdate( final ILayoutAttribute modelElem,
        final IMFRootElement rootElem ) {
        return null;
    }
}
