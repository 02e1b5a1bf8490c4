/*
 * Base for progress operations that call the store. Run starts an indeterminate task named by
 * getTaskName, hands off to the subclass's doRun, and wraps a StoreException in an
 * InvocationTargetException. The monitor is finished whether doRun returns or throws.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.commons.eclipse.ui.operations.AbstractOperationWithProgress;
import com.cyderex.ide.store.core.StoreException;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

abstract class AbstractStoreOperation<T> extends AbstractOperationWithProgress<T> {

	public final void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask(getTaskName(), IProgressMonitor.UNKNOWN);
		try {
			doRun();
		} catch (StoreException e) {
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Subclasses make the store call here and keep any result in a field for get.
	 */
	protected abstract void doRun() throws StoreException, InterruptedException;
}
