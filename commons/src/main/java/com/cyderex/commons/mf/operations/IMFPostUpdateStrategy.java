package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;

/**
 * Fixes an element after the changes of an update: the returned operations are already applied.
 */
public interface IMFPostUpdateStrategy<T extends IMFElement> {

	RedoUndoOperations getOperations(T elem, MFPostUpdater updater);

	/**
	 * A strategy that fixes nothing.
	 */
	class Stub<T extends IMFElement> implements IMFPostUpdateStrategy<T> {
		public RedoUndoOperations getOperations(T elem, MFPostUpdater updater) {
			return new RedoUndoOperations();
		}
	}
}
