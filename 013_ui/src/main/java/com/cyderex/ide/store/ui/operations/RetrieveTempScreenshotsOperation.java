/*
 * Follows the same flow as the screenshots operation, but reads the item's binary through
 * getTempScreenshotsBinary and exposes its ZipResource after the run.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

final class RetrieveTempScreenshotsOperation extends AbstractStoreOperation<ZipResource> {
	private final IItem item;
	private ZipResource zipRes;
	
	public RetrieveTempScreenshotsOperation(IItem item) {
		this.item = item;
	}

	@Override
	protected void doRun() throws StoreException {
		// get returns null until this assignment succeeds; a StoreException leaves the field
		// unset.
		zipRes = StoreCore.getDefault().getTempScreenshotsBinary(item).getZipResource();
	}

	@Override
	public ZipResource get() {
		return zipRes;
	}
}
