/*
 * Builds the post-update batch for a port from the running-profile operations the superclass
 * derives against the model root.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

public class PortPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {
    public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
        RedoUndoOperations operations = new RedoUndoOperations();
        RedoUndoOperations runningProfilesOperations = getRunningProfilesOperations(elem, updater.getRootElement());
        operations.addAll(runningProfilesOperations);
        // The batch is executed here before it is returned, so the batch handed back has already
        // been applied.
        operations.executeRedoOperations();
        return operations;
    }
}
