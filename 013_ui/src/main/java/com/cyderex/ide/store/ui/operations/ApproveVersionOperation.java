/*
 * Progress operation that approves the given version through the store core. It has no result, and
 * a StoreException reaches the caller wrapped by the base run.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IVersion;

final class ApproveVersionOperation extends AbstractVoidStoreOperation {

	private final IVersion version;

	public ApproveVersionOperation(IVersion version) {
		this.version = version;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().approveVersion(version);
	}

}
