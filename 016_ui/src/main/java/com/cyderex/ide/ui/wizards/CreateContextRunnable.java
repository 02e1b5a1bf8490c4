/*
 * Runs the owner's context creation and passes the monitor through to it. Any Throwable is wrapped
 * in an InvocationTargetException, and the monitor is marked done either way.
 */
package com.cyderex.ide.ui.wizards;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

class CreateContextRunnable implements IRunnableWithProgress
{
	final DefaultWizardResult owner;

	CreateContextRunnable(DefaultWizardResult owner)
	{
		this.owner = owner;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException {
		try
		{
			owner.doCreateImportProjectFragmentsContext(monitor);
		}
		catch (Throwable e) {
			// Handed to the caller, which logs it and rethrows it.
			throw new InvocationTargetException(e);
		}
		finally
		{
			try
			{
				// Errors from done are dropped so they cannot replace the wrapped failure already
				// being thrown.
				monitor.done();
			}
			catch (Throwable e) {
			}
		}

	}
}
