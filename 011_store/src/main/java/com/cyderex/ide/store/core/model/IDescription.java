package com.cyderex.ide.store.core.model;

/**
 * Interface for XML model element {@code Description}.
 */
public interface IDescription extends IStoreElement {
}
