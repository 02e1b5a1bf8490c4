/*
 * Progress operation that makes the assembly load its binaries and then reads the assembly's
 * pre-installation data, which get returns.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.PreInstallationData;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.StoreInstallationAssembly;

final class LoadBinariesOperation extends AbstractStoreOperation<PreInstallationData> {

	private final StoreInstallationAssembly assembly;

	private PreInstallationData preInstallationData;

	public LoadBinariesOperation(StoreInstallationAssembly assembly) {
		this.assembly = assembly;
	}

	@Override
	protected void doRun() throws StoreException {
		assembly.loadBinaries();
		// Read only once loadBinaries returns. If loading throws, the field stays null and get
		// returns null.
		preInstallationData = assembly.getPreInstallationData();
	}

	@Override
	public PreInstallationData get() {
		return preInstallationData;
	}

}
