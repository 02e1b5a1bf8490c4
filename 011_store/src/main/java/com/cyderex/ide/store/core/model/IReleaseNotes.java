package com.cyderex.ide.store.core.model;

/**
 * Interface for XML model element {@code ReleaseNotes}.
 */
public interface IReleaseNotes extends IStoreElement {
}
