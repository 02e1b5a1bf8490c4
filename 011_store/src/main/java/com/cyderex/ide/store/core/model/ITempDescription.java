package com.cyderex.ide.store.core.model;

/**
 * Interface for XML model element {@code TempDescription}.
 */
public interface ITempDescription extends IStoreElement {
}
