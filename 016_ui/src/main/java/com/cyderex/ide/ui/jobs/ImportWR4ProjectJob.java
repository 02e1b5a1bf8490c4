package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.jobs.AbstractImportExternalProjectJob;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Imports a CydeRex 4 project (an SDSProject.xml folder) into the workspace with the CydeRex
 * project nature.
 */
public final class ImportWR4ProjectJob extends AbstractImportExternalProjectJob {

	public ImportWR4ProjectJob(String jobName, String projectName, File sourceDir) {
		super(jobName, projectName, sourceDir);
	}

	/**
	 * The WebML versions of SDSProject.xml that can be imported. No converter of version 3 models
	 * to the current model format exists in this product, so none is offered and
	 * WR4ImportProjectWizardPage refuses every project.
	 */
	public static Set<String> getAvailableVersions() {
		return Collections.emptySet();
	}

	@Override
	protected IStatus createErrorStatus(Throwable e) {
		return Statuses.getErrorStatus(e, "Unable to import the project", WRUIPlugin.getDefault().getBundle());
	}

	@Override
	protected void manageNatureFile(IProject targetProject) throws CoreException {
		ProjectNatures.addNature(targetProject, "com.cyderex.ide.wrprojectnature", null);
	}
}
