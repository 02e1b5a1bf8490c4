/*
 * Generates an enterprise application for the deploy context's project by delegating to
 * DeployHelper and waiting on the job scheduler it returns. configure reads a pipe-separated list
 * of sub-projects to exclude and a stop-on-errors flag. doRun stores both on the shared
 * DeployContext before generation starts, so configure must run first. Any throwable is wrapped
 * into a CoreException naming the project.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.jobs.JobsScheduler;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The Class GenerateEnterpriseAppJob.
 */
public final class GenerateEnterpriseAppJob extends
		AbstractDeploymentJob {
	
	/** The excluded projects. */
	private Set<String> excludedProjects;
	
	/** The stop on errors. */
	private boolean stopOnErrors;

	/**
	 * Instantiates a new generate enterprise application job.
	 *
	 * @param deployContext the deploy context
	 */
	public GenerateEnterpriseAppJob(DeployContext deployContext) {
		super(DeploymentTaskType.GENERATE_ENTERPRISE_APPLICATION,
				deployContext);
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.ide.deploy.core.jobs.AbstractDeploymentJob#getStartName()
	 */
	@Override
	protected String getStartName() {
		return "Generating enterprise application";
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.deploy.core.jobs.AbstractDeploymentJob#getCompletionName(boolean)
	 */
	@Override
	protected String getCompletionName(boolean succeded) {
		return "Enterprise application generation "
				+ (succeded ? "done" : "error");
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.deploy.core.jobs.AbstractDeploymentJob#configure(java.util.Map)
	 */
	@Override
	protected void configure(Map<String, String> properties)
			throws CoreException {
		String excludingSubProjects = properties
				.get("excludingSubProjects");
		// A blank value leaves the set null rather than empty. Splitter keeps empty pieces, so
		// "a|b" gives {a, b} while "a||b" also adds an empty name.
		if (!StringUtils.isBlank(excludingSubProjects)) {
			this.excludedProjects = new HashSet<String>();
			Iterables.addAll(excludedProjects,
					Splitter.on('|').split(excludingSubProjects));
			this.excludedProjects = Collections
					.unmodifiableSet(excludedProjects);
		} else {
			this.excludedProjects = null;
		}
		this.stopOnErrors = "true"
				.equals(properties
						.get("stopOnErrors"));
	}

	/* (non-Javadoc)
	 * @see com.cyderex.ide.deploy.core.jobs.AbstractDeploymentJob#doRun(org.eclipse.core.runtime.IProgressMonitor, int)
	 */
	@Override
	protected void doRun(IProgressMonitor monitor, int socketPort)
			throws CoreException {
		DeployContext deployContext = getDeployContext();
		try {
			// All 200 units are handed to the main sub-monitor, which the base class keeps through
			// initMainMonitor.
			monitor.beginTask("Generating", 200);
			initMainMonitor(new SubProgressMonitor(monitor, 200));
			// Both settings go on the shared context before generation reads them. The stop flag
			// is the same one GenerateProcessArchiveJob checks through stopPlanOnGenerationErrors.
			deployContext.addExcludedSubProjects(excludedProjects);
			deployContext.setStopPlanOnGenerationErrors(stopOnErrors);
			JobsScheduler jobScheduler = DeployHelper.generateEnterpriseApplication(deployContext, monitor);
			// Blocks until every job scheduled for the generation has finished.
			IStatus status = jobScheduler.waitForFinish();
			if (!status.isOK()) {
			    // A non-OK status only marks the monitor cancelled, and the method then returns
			    // normally without throwing.
			    monitor.setCanceled(true);
			}
		} catch (Throwable e) {
			throw new CoreException(
					Statuses.getErrorStatus(e,
							"Unable to generate the enterprise project '"
									+ deployContext.getProject().getName()
									+ "'", DeployCore.getDefault().getBundle()));
		} finally {
			monitor.done();
		}

	}

}
