/*
 * Progress operation that fetches the given version's binary from the store core and keeps only
 * its zip resource, which get returns. Before a successful run, get returns null.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.commons.base.zip.ZipResource;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IVersion;

final class RetrieveBinaryDataOperation extends AbstractStoreOperation<ZipResource> {
	private ZipResource zipRes;
	private final IVersion version;

	public RetrieveBinaryDataOperation(IVersion version) {
		this.version = version;
	}

	@Override
	protected void doRun() throws StoreException {
		zipRes = StoreCore.getDefault().getBinary(version).getZipResource();
	}

	@Override
	public ZipResource get() {
		return zipRes;
	}

}
