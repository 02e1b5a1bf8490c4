/*
 * Progress operation that rejects the given version through the store core and passes along the
 * caller's reason text. It has no result, and store errors reach the caller wrapped by the base
 * run.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IVersion;

final class RejectVersionOperation extends AbstractVoidStoreOperation {

	private final IVersion version;
	private final String rejectionReason;

	public RejectVersionOperation(IVersion version, String rejectionReason) {
		this.version = version;
		this.rejectionReason = rejectionReason;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().rejectVersion(version, rejectionReason);
	}

}
