/*
 * Fetches the rating for one item from StoreCore when doRun runs, with getTaskName giving the
 * progress label. get returns null until doRun has completed.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IRating;

final class RetrieveRatingOperation extends AbstractStoreOperation<IRating> {

    private final int itemId;
    private IRating rating;

    RetrieveRatingOperation(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public void doRun() throws StoreException {
        rating = StoreCore.getDefault().getRating(itemId);
    }

    @Override
    public String getTaskName() {
        return "Retrieving user's rating";
    }

    @Override
    public IRating get() {
        return rating;
    }

}
