/*
 * Toggles the up-vote on an item by id and returns the item re-read afterwards.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

final class ToggleVoteUpItemOperation extends AbstractStoreOperation<IItem> {
	private final int itemId;
	private IItem item;
	
	public ToggleVoteUpItemOperation(int itemId) {
		this.itemId = itemId;
	}
	
	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().toggleVoteUp(itemId);
		// Read after the toggle; reversing the order would return the item as it was before the
		// toggle.
		item = StoreCore.getDefault().getItem(itemId);
	}

	@Override
	public IItem get() {
		return item;
	}
}
