package com.cyderex.commons.mf.operations;

/**
 * One change of a model. Undo is another operation (see {@link RedoUndoOperations}).
 */
public interface IMFOperation {

	String getModelId();

	/**
	 * Applies the change.
	 *
	 * @return an operation-specific result (e.g. the element added), or null.
	 */
	Object execute();
}
