package com.cyderex.mf.core;

/**
 * Notified when an update session of a document ends with changes.
 */
public interface IModelChangedListener {

	void modelChanged(ModelChangedEvent event);
}
