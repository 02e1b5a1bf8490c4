package com.cyderex.commons.eclipse.ui.operations;

/** An operation with no result. */
public abstract class VoidOperationWithProgress extends AbstractOperationWithProgress<Void> {

	public Void get() {
		return null;
	}
}
