/*
 * Progress operation that fetches the review for the given item id from the store core. Get
 * returns it, or null until a run has completed successfully.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IReview;

final class RetrieveReviewOperation extends AbstractStoreOperation<IReview> {

	private IReview review;
	private final int itemId;

	public RetrieveReviewOperation(int itemId) {
		this.itemId = itemId;
	}

	@Override
	protected void doRun() throws StoreException {
		review = StoreCore.getDefault().getReview(itemId);
	}

	@Override
	public IReview get() {
		return review;
	}

}
