/*
 * Loads the list of tool versions from StoreCore; it takes no input, so each instance makes the
 * same call and keeps its result for get.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IToolVersion;

import java.util.List;

final class RetrieveToolVersionsOperation extends AbstractStoreOperation<List<IToolVersion>> {
	private List<IToolVersion> toolVersions;

	@Override
	protected void doRun() throws StoreException {
		toolVersions = StoreCore.getDefault().getToolVersions();
	}

	
	@Override
	public List<IToolVersion> get() {
		return toolVersions;
	}
	
}
