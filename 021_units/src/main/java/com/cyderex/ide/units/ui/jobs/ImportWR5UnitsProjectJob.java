/*
 * Import job for an external units project. It reports failures as an error status tied to the
 * units plugin bundle, and it gives the imported project the natures that
 * UnitsProjectWizard.addAllNatures adds. Both behaviours come from overriding two base-class
 * methods.
 */
package com.cyderex.ide.units.ui.jobs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.jobs.AbstractImportExternalProjectJob;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.ui.wizards.UnitsProjectWizard;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public final class ImportWR5UnitsProjectJob extends AbstractImportExternalProjectJob {

	public ImportWR5UnitsProjectJob(String jobName, String projectName, File sourceLocation) {
		super(jobName, projectName, sourceLocation);
	}

	@Override
	protected IStatus createErrorStatus(Throwable e) {
		// Only the fixed message and the bundle are added here; the cause passed in stays attached
		// to the status.
		return Statuses.getErrorStatus(e, "Unable to import the components project", UnitsPlugin.getDefault().getBundle()); //$NON-NLS-1$
	}

	@Override
	protected void manageNatureFile(IProject targetProject) throws CoreException {
		UnitsProjectWizard.addAllNatures(targetProject);
	}

}
