/*
 * Moves a version into the approval workflow by delegating to StoreCore.submitForApprovalVersion;
 * it returns nothing and supplies its own task name.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IVersion;

final class SubmitForApprovalVersionOperation extends AbstractVoidStoreOperation {
	/**
	 * Fixed at construction and sent unchanged.
	 */
	private final IVersion version;
	
	public SubmitForApprovalVersionOperation(IVersion version) {
		this.version = version;
	}
	
	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().submitForApprovalVersion(version);
	}

	@Override
	public String getTaskName() {
		return "Submitting the version for approval";
	}
}
