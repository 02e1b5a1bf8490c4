/*
 * Post-update strategy for service data providers that makes no follow-up changes:
 * postUpdateChanges always returns null.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IServiceDataProvider;

public final class ServiceDataProviderPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IServiceDataProvider> {

    @Override
    protected RedoUndoOperations postUpdateChanges(IServiceDataProvider rootElem, IMFRootElement webMLModel) {
        return null;
    }

}
