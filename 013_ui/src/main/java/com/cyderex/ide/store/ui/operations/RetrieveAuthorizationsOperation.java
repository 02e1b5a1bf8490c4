/*
 * Progress operation that fetches the list of authorizations from the store core. Get returns that
 * list, or null if run has not completed.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IAuthorization;

import java.util.List;

final class RetrieveAuthorizationsOperation extends AbstractStoreOperation<List<IAuthorization>> {
	private List<IAuthorization> auths;

	@Override
	protected void doRun() throws StoreException {
		auths = StoreCore.getDefault().getAuthorizations();
	}

	@Override
	public List<IAuthorization> get() {
		return auths;
	}

}
