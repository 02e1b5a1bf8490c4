/*
 * Progress operation that deletes the given version through the store core. It has no result, and
 * failures surface as an InvocationTargetException from run.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IVersion;

final class RemoveVersionOperation extends AbstractVoidStoreOperation {

	private IVersion version;

	public RemoveVersionOperation(IVersion version) {
		this.version = version;
	}
	
	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().deleteVersion(version);
	}
}
