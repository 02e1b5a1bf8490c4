/*
 * Fetches the reviews of one store item from the shared StoreCore and keeps the list for the
 * caller to read after the run.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IReview;

import java.util.List;

final class RetrieveReviewsOperation extends AbstractStoreOperation<List<IReview>> {
	/**
	 * Stays null until doRun succeeds.
	 */
	private List<IReview> reviews;
	private final int itemId;
	
	public RetrieveReviewsOperation(int itemId) {
		this.itemId = itemId;
	}
	
	@Override
	protected void doRun() throws StoreException {
		reviews = StoreCore.getDefault().getReviews(itemId);
	}

	@Override
	public List<IReview> get() {
		return reviews;
	}
	
}
