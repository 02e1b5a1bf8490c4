/*
 * Post-update strategy for cells that returns null for every update instead of a redo/undo
 * operation set.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ICell;

public final class CellPostUpdateStrategy extends AbstractLayoutElementPostUpdateStrategy<ICell> {

    @Override
    protected final RedoUndoOperations postUpdate(ICell element, IMFRootElement rootElement) {
        return null;
    }
}
