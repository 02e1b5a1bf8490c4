/*
 * Runs the owner's missing-required computation under a progress monitor whose total work is
 * unknown. Failures are logged and swallowed, so the container's run call never sees them, and the
 * monitor is marked done in every case.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

class ComputeMissingRequiredRunnable implements IRunnableWithProgress
{
	final DefaultWizardResult owner;

	ComputeMissingRequiredRunnable(DefaultWizardResult owner)
	{
		this.owner = owner;
	}

	public void run(IProgressMonitor monitor) {
		
		monitor.beginTask("Computing missing required elements...", IProgressMonitor.UNKNOWN);
		try
		{
			owner.doComputeMissingRequiredElements();
		}
		catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		finally
		{
			try
			{
				monitor.done();
			}
			catch (Throwable e) {
			}
		}
	}
}
