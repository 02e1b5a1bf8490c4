package com.cyderex.commons.eclipse.ui.operations;

import org.eclipse.jface.operation.IRunnableWithProgress;

/** A long operation run with a progress monitor by {@link OperationRunner}, giving a result. */
public interface IOperationWithProgress<T> extends IRunnableWithProgress {

	/** The result, valid after a successful run. */
	T get();

	/** The name shown while it runs. */
	String getTaskName();

	/** The message shown above the exception when it fails. */
	String getErrorMessage();

	boolean isCancelable();
}
