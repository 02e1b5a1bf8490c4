/*
 * Progress operation that approves the given item through the store core. It has no result, and a
 * StoreException reaches the caller wrapped by the base run.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

final class ApproveItemOperation extends AbstractVoidStoreOperation {

	private final IItem item;

	public ApproveItemOperation(IItem item) {
		this.item = item;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().approveItem(item);
	}
}
