/*
 * Progress operation that rejects the given item through the store core and passes along the
 * reason text supplied by the caller. It returns nothing, and store errors come back wrapped.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

final class RejectItemOperation extends AbstractVoidStoreOperation {

	private final IItem item;
	private final String rejectionReason;

	public RejectItemOperation(IItem item, String rejectionReason) {
		this.item = item;
		this.rejectionReason = rejectionReason;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().rejectItem(item, rejectionReason);
	}

}
