/*
 * Progress operation that calls makePublisher on the store core and then re-reads the current
 * authentication, so get returns the authorization as it stands afterwards.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IAuthorization;

final class MakePublisherOperation extends AbstractStoreOperation<IAuthorization> {
	private IAuthorization auth;

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().makePublisher();
		auth = StoreCore.getDefault().checkCurrentAuthentication();
	}

	@Override
	public IAuthorization get() {
		return auth;
	}

}
