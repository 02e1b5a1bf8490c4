/*
 * Wizard result that runs its two long steps inside the wizard's container, each through a
 * runnable that calls back into this object. Context creation goes through CreateContextRunnable,
 * and its failures are logged and rethrown as MFException or CoreException. Missing-required
 * computation goes through ComputeMissingRequiredRunnable, and its failures are only logged.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFException;
import com.cyderex.ide.ui.WRUIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class DefaultWizardResult extends ImportProjectFragmentsWizardResult {

	final ImportProjectFragmentsWizard wizard;
	
	DefaultWizardResult(ImportProjectFragmentsWizard wizard, boolean importElements) {
		super(importElements);
		this.wizard = wizard;
	}

	@Override
	protected void createImportProjectFragmentsContext() throws MFException, CoreException {
		try
		{
			// Runs in the UI thread (fork false) and cannot be cancelled. Any failure is logged
			// here and rethrown to the caller.
			wizard.getContainer().run(false, false, new CreateContextRunnable(this));
		}
		catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			rethrow(e);
		}
	}

	@Override
	protected void computeMissingRequiredElements() throws MFException, CoreException {
		try
		{
			wizard.getContainer().run(false, false, new ComputeMissingRequiredRunnable(this));
		}
		catch (Throwable e) {
			// Not rethrown, so this method returns normally even when the container run fails.
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}

	}

	/**
	 * Unwraps an InvocationTargetException to its cause when it has one; a null cause keeps e
	 * itself. MFException and CoreException are rethrown as they are. Anything else, such as an
	 * IllegalStateException, becomes a CoreException with ERROR severity and this plugin's bundle
	 * id, and a null message becomes the text "null".
	 */
	private static void rethrow(Throwable e) throws MFException, CoreException {
		Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
		if (cause instanceof MFException) {
			throw (MFException) cause;
		}
		if (cause instanceof CoreException) {
			throw (CoreException) cause;
		}
		throw new CoreException(new Status(IStatus.ERROR, WRUIPlugin.getDefault().getBundle().getSymbolicName(),
				String.valueOf(cause.getMessage()), cause));
	}

}
