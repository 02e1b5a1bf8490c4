/*
 * Progress operation that yields an authorization. Built with no arguments, it checks the current
 * authentication; built with credentials, it signs in with them. Get returns the result after run.
 */
package com.cyderex.ide.store.ui.operations;

import com.google.common.base.Preconditions;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IAuthorization;

final class AuthenticateOperation extends AbstractStoreOperation<IAuthorization> {

	private final String username;
	private final String password;

	private IAuthorization auth;

	public AuthenticateOperation() {
		username = null;
		password = null;
	}

	public AuthenticateOperation(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected void doRun() throws StoreException {
		// Both null selects the check. If only one is null, Preconditions throws a
		// NullPointerException naming the missing field, and the base run passes it on unwrapped.
		if (username == null && password == null) {
			auth = StoreCore.getDefault().checkCurrentAuthentication();
		} else {
			Preconditions.checkNotNull(username, "Missing username");
			Preconditions.checkNotNull(password, "Missing password");
			auth = StoreCore.getDefault().authenticate(username, password);
		}
	}

	@Override
	public IAuthorization get() {
		return auth;
	}

}
