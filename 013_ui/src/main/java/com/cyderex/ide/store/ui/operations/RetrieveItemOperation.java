/*
 * Progress operation that loads the item with the given id from the store core. Get returns it, or
 * null until run has finished successfully.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

final class RetrieveItemOperation extends AbstractStoreOperation<IItem> {

	private final int itemId;
	
	private IItem item;
	
	public RetrieveItemOperation(int itemId) {
		this.itemId = itemId;
	}
	
	@Override
	public IItem get() {
		return item;
	}

	@Override
	protected void doRun() throws StoreException {
		item = StoreCore.getDefault().getItem(itemId);
	}

}
