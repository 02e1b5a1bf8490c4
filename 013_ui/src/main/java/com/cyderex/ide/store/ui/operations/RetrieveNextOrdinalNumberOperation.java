/*
 * Progress operation that asks the store core for the next ordinal for the given item id. Get
 * returns it boxed, so a call before run yields 0.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;

final class RetrieveNextOrdinalNumberOperation extends AbstractStoreOperation<Integer> {

	private int itemId;
	private int nextOrdinal;

	public RetrieveNextOrdinalNumberOperation(int itemId) {
		this.itemId = itemId;
	}

	@Override
	protected void doRun() throws StoreException {
		nextOrdinal = StoreCore.getDefault().getNextOrdinal(itemId);
	}

	@Override
	public Integer get() {
		return nextOrdinal;
	}

}
