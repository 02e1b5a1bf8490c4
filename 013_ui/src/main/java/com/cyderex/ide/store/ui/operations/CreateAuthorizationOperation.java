/*
 * Progress operation that grants the given role to the named user through the store core. It
 * returns nothing, and store failures reach the caller as an InvocationTargetException.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IAuthorization.Role;

final class CreateAuthorizationOperation extends AbstractVoidStoreOperation {

	private final String user;
	private final Role role;

	public CreateAuthorizationOperation(String user, Role role) {
		this.user = user;
		this.role = role;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().createAuthorization(user, role);
	}
}
