/*
 * Post-update step for packages that produces no follow-up operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

public class PackagePostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {
    public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
        RedoUndoOperations operations = new RedoUndoOperations();
        // The batch is empty, so executing it changes nothing and an empty batch is returned.
        operations.executeRedoOperations();
        return operations;
    }
}
