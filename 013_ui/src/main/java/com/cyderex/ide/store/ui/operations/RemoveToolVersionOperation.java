/*
 * Progress operation that deletes the given tool version through the store core. It has no result,
 * and store failures surface as an InvocationTargetException from run.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IToolVersion;

final class RemoveToolVersionOperation extends AbstractVoidStoreOperation {

	private IToolVersion toolVersion;

	public RemoveToolVersionOperation(IToolVersion version) {
		this.toolVersion = version;
	}
	
	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().deleteToolVersion(toolVersion);
	}
}
