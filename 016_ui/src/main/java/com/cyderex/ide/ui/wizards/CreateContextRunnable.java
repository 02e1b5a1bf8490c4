package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

class CreateContextRunnable implements IRunnableWithProgress
{
	final DefaultWizardResult owner;

	CreateContextRunnable(DefaultWizardResult owner)
	{
		this.owner = owner;
	}

	public void run(IProgressMonitor monitor) {
		try
		{
			// The monitor is handed on, so any progress reporting happens inside the owner.
			owner.doCreateImportProjectFragmentsContext(monitor);
		}
		catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		finally
		{
			try
			{
				// done() is always reached, even after a failure; anything it throws is dropped.
				monitor.done();
			}
			catch (Throwable e) {
			}
		}

	}
}
