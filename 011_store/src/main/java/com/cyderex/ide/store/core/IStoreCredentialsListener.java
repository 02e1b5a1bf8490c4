package com.cyderex.ide.store.core;

/**
 * Defines the interface for notifying about credential changes.
 * 
 */
public interface IStoreCredentialsListener {

	/**
	 * Triggered when the credentials change.
	 */
	void credentialsChanged();

	/**
	 * Triggered when the authentication state changes.
	 */
	void authenticationChanged();
}
