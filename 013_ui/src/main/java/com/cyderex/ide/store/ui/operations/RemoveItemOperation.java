/*
 * Progress operation that deletes the given item from the store. It has no result, and failures
 * surface as an InvocationTargetException from run.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

final class RemoveItemOperation extends AbstractVoidStoreOperation {

	private IItem item;

	public RemoveItemOperation(IItem item) {
		this.item = item;
	}
	
	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().deleteItem(item);
	}
}
