/*
 * Sends one vote and review for an item through StoreCore, then reloads that item so get returns
 * it with the new rating. Before doRun finishes, or if rate throws, get returns null.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

final class RateOperation extends AbstractStoreOperation<IItem> {

    private final int itemId;
    private final int vote;
    private final String review;
    private IItem item;

    public RateOperation(int itemId, int vote, String review) {
        this.itemId = itemId;
        this.vote = vote;
        this.review = review;
    }

    @Override
    protected void doRun() throws StoreException {
        StoreCore.getDefault().rate(itemId, vote, review);
        item = StoreCore.getDefault().getItem(itemId);
    }

    @Override
    public IItem get() {
        return item;
    }
            
}
