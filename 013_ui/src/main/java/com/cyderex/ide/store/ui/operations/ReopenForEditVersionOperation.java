/*
 * Progress operation that reopens the given version for editing through the store core and shows
 * its own task name while it runs. It has no result.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IVersion;

final class ReopenForEditVersionOperation extends AbstractVoidStoreOperation {

	private final IVersion version;

	public ReopenForEditVersionOperation(IVersion version) {
		this.version = version;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().reopenForEditVersion(version);
	}

	@Override
	public String getTaskName() {
		return "Reopening the version for editing";
	}

}
