/*
 * Base for store operations that have no result; get returns null.
 */
package com.cyderex.ide.store.ui.operations;

abstract class AbstractVoidStoreOperation extends AbstractStoreOperation<Void> {

	public final Void get() {
		return null;
	}
}
