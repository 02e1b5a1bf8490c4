/*
 * Post-update hook for sub pages that returns null for every sub page and root, producing no
 * RedoUndoOperations object.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ISubPage;

public final class SubPagePostUpdateStrategy
    extends AbstractWebModelElementPostUpdateStrategy<ISubPage> {

    @Override
    RedoUndoOperations postUpdate(ISubPage subPageElem, IMFRootElement rootElem) {
        return null;
    }

}
