/*
 * Posts a review for an item by id and returns the item re-read afterwards rather than the review
 * itself.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

final class WriteReviewOperation extends AbstractStoreOperation<IItem> {
	private final int itemId;
	private final String review;
	private IItem item;
	
	public WriteReviewOperation(int itemId, String review) {
		this.itemId = itemId;
		this.review = review;
	}
	
	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().writeReview(itemId, review);
		// Fetched only after writeReview succeeds; if that throws, item stays null.
		item = StoreCore.getDefault().getItem(itemId);
	}

	@Override
	public IItem get() {
		return item;
	}
}
