/*
 * Progress operation that creates a tool version with the given name through the store core; it
 * has no result.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;

final class CreateToolVersionOperation extends AbstractVoidStoreOperation {
	private String name;

	public CreateToolVersionOperation(String name) {
		this.name = name;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().createToolVersion(name);
	}

}
