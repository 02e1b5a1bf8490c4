/*
 * Blocks the caller until the store model leaves the LOADING state, checking every 250 ms, and
 * returns at once if it is not loading.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreModel;

final class WaitForStoreLoadingOperation extends AbstractVoidStoreOperation {
	
	
	@Override
	protected void doRun() throws InterruptedException {
		while (StoreCore.getDefault().getStoreModel().getState() == StoreModel.State.LOADING) {
			Thread.sleep(250);
		}
	}

	@Override
	public String getTaskName() {
		return "Retrieving CydeRex add-ons";
	}
}
