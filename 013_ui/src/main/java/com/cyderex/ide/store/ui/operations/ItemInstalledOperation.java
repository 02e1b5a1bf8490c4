/*
 * Progress operation that records, through the store core, that the item with the given id has
 * been installed. It has no result and labels its task as saving the installation.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;

final class ItemInstalledOperation extends AbstractVoidStoreOperation {

	private final int itemId;

	public ItemInstalledOperation(int itemId) {
		this.itemId = itemId;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().itemInstalled(itemId);
	}

	@Override
	public String getTaskName() {
		return "Saving installation";
	}
}
