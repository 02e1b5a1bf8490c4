/*
 * Downloads a store item's screenshots binary through StoreCore and exposes it as a ZipResource
 * after the run.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

final class RetrieveScreenshotsOperation extends AbstractStoreOperation<ZipResource> {
	private final IItem item;
	private ZipResource zipRes;
	
	public RetrieveScreenshotsOperation(IItem item) {
		this.item = item;
	}

	@Override
	protected void doRun() throws StoreException {
		// Only the zip view of the binary is kept; get returns null until this line succeeds.
		zipRes = StoreCore.getDefault().getScreenshotsBinary(item).getZipResource();
	}

	@Override
	public ZipResource get() {
		return zipRes;
	}
}
