/*
 * Progress operation that deletes the named user's authorization through the store core; it has no
 * result.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;

final class RemoveAuthorizationOperation extends AbstractVoidStoreOperation {

	private final String user;

	public RemoveAuthorizationOperation(String user) {
		this.user = user;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().deleteAuthorization(user);
	}
}
