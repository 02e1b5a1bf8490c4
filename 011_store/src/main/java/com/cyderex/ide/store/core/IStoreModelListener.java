package com.cyderex.ide.store.core;

import com.cyderex.ide.store.core.model.IStore;

import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IStatus;

/**
 * Defines the interface for notifying about store model changes.
 * 
 */
public interface IStoreModelListener {
	/**
	 * Triggered when the store model changes.
	 * 
	 * @param state  the current store model state
	 * @param stores a list of stores
	 * @param status the reason of the status or null
	 */
	void modelChanged(StoreModel.State state, List<IStore> stores, @Nullable IStatus status);
}
